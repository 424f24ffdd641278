/*
 * Shows the friends returned by WHFriendDao.getFriendListUnInstalled in a selectable list and, on
 * confirm, passes the checked friends to WHWeiboInviteActivity. The list starts empty and is
 * filled when the background load finishes; the OK button reads the selection from the adapter.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;

import java.util.ArrayList;

/**
 * {@link Activity}
 * <p>
 * Lists the friends who don't have weihu installed, so they can be picked
 * and invited.
 * <p>
 * 展示好友提醒安装未安装微护的好友
 * 
 */
public class WHSelectFriendActivity extends UMengActivity implements View.OnClickListener {

	private WHSelectFriendListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_select_friend);
		ListView friendList = findViewById(R.id.friend_list);
		// Starts with no data, so the list stays empty until loadFriendList delivers a result.
		mAdapter = new WHSelectFriendListAdapter(this, null);
		friendList.setAdapter(mAdapter);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		loadFriendList();
	}

	private void loadFriendList() {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					return WHFriendDao.getFriendListUnInstalled(WHSelectFriendActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result != null) {
					mAdapter.updateData((ArrayList<WHFriend>) result);
				}
			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			ArrayList<WHFriend> friends = mAdapter.getSelectedItems();
			// With nothing checked, a hint is shown and the page stays open; otherwise the list is
			// handed to the invite page and this page closes.
			if (friends == null || friends.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.no_friend_hint, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, WHWeiboInviteActivity.class);
				intent.putExtra("invite_who", friends);
				startActivity(intent);
				finish();
			}
			break;
		}

	}
}
