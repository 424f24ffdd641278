/*
 * Quick-call screen that lists friends and filters them as the user types. The friend list is
 * fetched off the main thread and handed both to the name filter, as the list to search, and to
 * the adapter. Each edit, and each press of the delete key, runs the filter, which reports its
 * matches through onCompleted; that call refreshes the adapter and shows or hides the no-data
 * text. Tapping a friend opens the calling screen with that friend's uid, screen name and avatar
 * url.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;

import java.util.ArrayList;

public class WHQuickCallActivity extends UMengActivity implements WHUserNameFilter.OnFileterCompletedListener<WHFriend>{

	protected static final String TAG = "WHFastCallActivity";
	
	private EditText metMessage;
	private ListView mlvFriendList;
	private Button mbtnReturn;
	private WHFriendQuickCallAdapter mFriendAdapter;
	private ArrayList<WHFriend> mFriends = null;
	private TextView mtvNoData;
	private WHUserNameFilter<WHFriend> mUserNameFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weihu_fast_call);
		metMessage = findViewById(R.id.etMessage);
		mlvFriendList = findViewById(R.id.lvFriendList);
		mbtnReturn = findViewById(R.id.btnReturn);
		mtvNoData = findViewById(R.id.tvNoData);

		// mFriends is still null here, so the adapter and the filter start empty and get the list
		// when loading finishes.
		mFriendAdapter = new WHFriendQuickCallAdapter(this, mFriends);
		mlvFriendList.setAdapter(mFriendAdapter);
		mUserNameFilter = new WHUserNameFilter<WHFriend>(mFriends, this);
		initOnlineFriends();
		registViewListener();
	}

	private void registViewListener() {

		metMessage.setOnKeyListener(new View.OnKeyListener() {

	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		// Returning false lets the edit box still handle the delete; the text watcher
	    		// filters again after the text changes.
	    		if (keyCode == KeyEvent.KEYCODE_DEL) {
	    			EditText edit = (EditText) v;
	    			mUserNameFilter.filter(edit.getText().toString());
	    		}
	            return false;
	        }
	    });
		
		metMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mUserNameFilter.filter(s.toString());
			}
		});
		mlvFriendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Read through the list view, so in a filtered list the tap yields the friend
				// shown at that row.
				WHFriend mWHFriend = (WHFriend) parent.getItemAtPosition(position);
				Intent intent = new Intent(WHQuickCallActivity.this,
						WHCallingActivity.class);
				Bundle bundle = new Bundle();
				// The calling screen receives the uid, screen name and avatar url as extras.
				bundle.putLong("call_to_user", mWHFriend.uid);
				bundle.putString(Constants.WH_BECALLED_NAME, mWHFriend.getScreenName());
				bundle.putString(Constants.WH_FRIEND_URL, mWHFriend.profile_image_url);
				intent.putExtras(bundle);
				startActivity(intent);				
			}

		});

		mbtnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	private void initOnlineFriends() {
		Logger.d(TAG, "initOnlineFriends");
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				return WHFriendDao.getFriendList(WHQuickCallActivity.this, true);
			}

			@Override
			protected void onPostExecute(Object result) {
				// A null result leaves the list empty and the no-data text as it was.
				if (result != null) {
					ArrayList<WHFriend> list = (ArrayList<WHFriend>) result;
					// The filter gets the full list first, so later typing searches all loaded
					// friends.
					mUserNameFilter.setFilterList(list);
					if (list.isEmpty()) {
						mtvNoData.setVisibility(View.VISIBLE);
					} else {
						mtvNoData.setVisibility(View.GONE);
					}
					mFriendAdapter.updateData(list);
				}
			}
		}.execute();
	}

	@Override
	public void onCompleted(ArrayList<WHFriend> list) {
		// A null or empty match list shows the no-data text; the list is still passed to the
		// adapter.
		if (list == null || list.isEmpty()) {
			mtvNoData.setVisibility(View.VISIBLE);
		} else {
			mtvNoData.setVisibility(View.GONE);
		}
		mFriendAdapter.updateData(list);
	}

}
