/*
 * Shows the friends whose state is not Constants.UN_INSTALL and hands the one the user taps back
 * to the caller as the activity result. onCreate sets up an empty adapter in simple mode, then
 * loadFriendList reads and filters the list on a background thread and passes it to the adapter on
 * the UI thread. A tap goes through selected, which puts the name and uid into an Intent under
 * EXTRA_NAME and EXTRA_UID, sets it with RESULT_OK and finishes.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;

import java.util.ArrayList;

public class WHSimpleFriendListActivity extends UMengActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private View mBack;
	private ListView mlvFriend;
	private WHSelectFriendListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weihu_simple_friend_list);
		mBack = findViewById(R.id.btnBack);
		mlvFriend = findViewById(R.id.lvFriend);
		// The adapter starts with no data; the list appears only when the background load
		// finishes.
		mAdapter = new WHSelectFriendListAdapter(this, null);
		mAdapter.setIsSimple(true);
		mlvFriend.setAdapter(mAdapter);
		mBack.setOnClickListener(this);
		mlvFriend.setOnItemClickListener(this);
		loadFriendList();
	}

	/**
	 * The Intent only carries the result back to the caller through setResult; no activity is
	 * started here.
	 */
	public void selected(String name, long uid) {
		Intent i = new Intent(this, WHNewMessageActivity.class);
		Bundle extras = new Bundle();
		extras.putString("EXTRA_NAME", name);
		extras.putLong("EXTRA_UID", uid);
		i.putExtras(extras);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * 加载联系人
	 */
	private void loadFriendList() {
		new AsyncTask<Void, Void, ArrayList<WHFriend>>() {
			@Override
			protected ArrayList<WHFriend> doInBackground(Void... params) {
				try {
					ArrayList<WHFriend> allFriendList = WHFriendDao
							.getFriendList(WHSimpleFriendListActivity.this);
					// A null list or any exception while loading gives null, and onPostExecute
					// then leaves the adapter as it was.
					if (allFriendList != null) {
						ArrayList<WHFriend> registeredFriendList = new ArrayList<WHFriend>();
						for (WHFriend registeredFriend : allFriendList) {
							// Friends marked UN_INSTALL are dropped, so only friends in any other
							// state can be picked.
							if (registeredFriend.state != Constants.UN_INSTALL) {
								registeredFriendList.add(registeredFriend);
							}
						}
						return registeredFriendList;
					} else {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<WHFriend> list) {

				if (list != null)
					mAdapter.updateData(list);
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position indexes the adapter's filtered list, not the full friend list.
		WHFriend item = mAdapter.getItem(position);
		selected(item.getScreenName(), item.uid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
