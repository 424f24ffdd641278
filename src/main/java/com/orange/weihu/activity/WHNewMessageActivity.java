/*
 * Screen for writing a new message to one friend. It starts with a list of up to ten recent
 * contacts loaded off the main thread; picking one from that list, or from the friend picker
 * opened by the add button, hides the list and shows the name, a delete icon and the message log
 * panel bound to that uid. The delete icon undoes this and clears the uid, and sending works only
 * while a uid above zero is chosen. The static instance points to this screen between onCreate and
 * onDestroy, and resume and pause are passed on to the panel.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;

import java.util.ArrayList;

public class WHNewMessageActivity extends UMengActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private final static String TAG = "WHNewMessageActivity";
	
	/**
	 * Request code for the friend picker; onActivityResult handles only this code.
	 */
	private final static int REQUEST_CODE = 0;
	
	/**
	 * The most recent contacts asked for.
	 */
	private final static int CONTACT_COUNT = 10;
	
	private Button mBtn_return;
	
	private Button mBtn_addContact;
	
	private Button mBtn_send;
	
	private EditText metMessage;
	
	private ListView mlvContactUser;
	
	private WHMessageLogsPanel mMessageLogsPanel;
	
	private View mDelete;
	
	private TextView mtvName;
	
	private ContactUsersAdapter mContactAdapter;
	
	/**
	 * -1 means no recipient; send and onResume test for a value above zero, so a uid of 0 also
	 * counts as none.
	 */
	private long mCurrentUid = -1;
	
	/**
	 * Set in onCreate and set to null in onDestroy.
	 */
	public static WHNewMessageActivity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.weihu_new_message_page);
		instance = this;
		
		initView();
		
		initData();
	}


	private void initView() {
		
		mBtn_return = findViewById(R.id.btn_return);
		mBtn_addContact = findViewById(R.id.btn_add_contact);
		mBtn_send = findViewById(R.id.btn_send);
		mlvContactUser = findViewById(R.id.lvContactUser);
		mMessageLogsPanel = findViewById(R.id.messageLogsPanel);
		mDelete = findViewById(R.id.ivDelete);
		mtvName = findViewById(R.id.tvName);
		metMessage = findViewById(R.id.message_edit_text);
		
		mBtn_return.setOnClickListener(this);
		mBtn_addContact.setOnClickListener(this);
		mBtn_send.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		
	}
	
	/**
	 * Must run after initView, which finds the list view used here.
	 */
	private void initData() {
		mContactAdapter = new ContactUsersAdapter(getApplicationContext());
		
		mlvContactUser.setAdapter(mContactAdapter);
		mlvContactUser.setOnItemClickListener(this);
		
		loadCurrentContactUsers();
	}
	
	private void deleteUserName() {
		
		mDelete.setVisibility(View.GONE);
		
		mtvName.setVisibility(View.GONE);
		
		mMessageLogsPanel.setVisibility(View.GONE);
		
		mlvContactUser.setVisibility(View.VISIBLE);
		// Reset so a later send shows the no-friend hint instead of sending.
		mCurrentUid = -1;
	}
	
	private void selectedUserName(String name, long uid) {
		
		mDelete.setVisibility(View.VISIBLE);
		
		mtvName.setVisibility(View.VISIBLE);
		mtvName.setText((name == null) ? "" : name);
		
		mMessageLogsPanel.setVisibility(View.VISIBLE);
		
		mlvContactUser.setVisibility(View.GONE);
		
		mCurrentUid = uid;
		
		// The panel is handed the uid on every selection, so switching recipients rebinds it.
		mMessageLogsPanel.setUID(uid);
	}
	
	private void loadCurrentContactUsers() {
		
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				try{
					// Any exception is printed and turned into a null result.
					return WHFriendDao.getRecentContactFriends(WHNewMessageActivity.this, CONTACT_COUNT);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				
				if(result != null) {
					updateContactUsers((ArrayList<WHFriend>)result);
				} else {
					// Null is passed to the adapter unchanged on failure.
					updateContactUsers(null);
				}
			}
			
		}.execute();
		
	}
	
	private void updateContactUsers(ArrayList<WHFriend> friends) {
		mContactAdapter.updateContactUsers(friends);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
			
		case R.id.ivDelete:
			deleteUserName();
			break;
			
		case R.id.btn_add_contact:
			startActivityForResult(new Intent(this, WHSimpleFriendListActivity.class), REQUEST_CODE);
			break;
			
		case R.id.btn_send:
			// For example after the delete icon mCurrentUid is -1, so tapping send only shows the
			// hint.
			if(mCurrentUid > 0) {
				// The text is cleared only when the panel reports success, so a failed send keeps
				// what was typed.
				if(mMessageLogsPanel.sendMessageLog(metMessage.getText().toString())) {
					metMessage.setText(null);
				}
			} else {
				Toast.makeText(this, R.string.no_friend_hint, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		
		Logger.d(TAG, "onItemClick position:" + position);
		WHFriend friend = null;
		try{
			// A failed cast or a bad position is logged; friend stays null and the click is
			// ignored.
			friend = (WHFriend)mContactAdapter.getItem(position);
		}catch (Exception e) {
			e.printStackTrace();
			Logger.d(TAG, "onItemClick e:" + e.toString());
		}
		
		
		if(friend != null) {
			selectedUserName(friend.getScreenName(), friend.uid);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Logger.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
		
		if(requestCode == REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				// A missing uid extra reads as 0, which the send check later treats as no
				// recipient.
				String name = data.getStringExtra("EXTRA_NAME");
				long uid = data.getLongExtra("EXTRA_UID", 0);
				
				selectedUserName(name, uid);
				
			} else {
				Toast.makeText(getApplicationContext(), R.string.un_selected_friend, Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		
		mMessageLogsPanel.onResume();
		// Rebinds the panel after resume when a recipient is chosen.
		if(mCurrentUid > 0) {
			mMessageLogsPanel.setUID(mCurrentUid);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		mMessageLogsPanel.onPause();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
