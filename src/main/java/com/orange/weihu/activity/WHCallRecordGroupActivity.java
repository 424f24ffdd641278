/*
 * Shows the user's call history grouped by friend, one row per friend who has logs. A background
 * task reads the friend list and each friend's call logs, then hands the groups to the list
 * adapter. Each resume runs that task again. The quick-action menu can filter the shown rows to
 * groups whose newest call was missed, or delete every log. A long press opens a per-group dialog
 * to call, message, view the contact or delete that friend's logs.
 */
package com.orange.weihu.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.component.QuickAction;
import com.orange.weihu.data.WHCallGroup;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHProvider;
import com.orange.weihu.util.AlertDialogManager;
import com.orange.weihu.util.StringUtil;

import java.util.ArrayList;

public class WHCallRecordGroupActivity extends UMengActivity implements View.OnClickListener{

	private static final String TAG = "WHCallRecordActivity";

	/**
	 * Full list of groups from the last load; it stays null until the first background task
	 * finishes, and the missed-call filter never replaces it.
	 */
	private ArrayList<WHCallGroup> mWHCallGroupList;
	
	private ArrayList<WHCallGroup> mWHMissCallGroupList;
	
	private TextView mNorecoderText ;
	
	private WHCallRecordAdapter mCallRecodeAdapter;
	
	private View mBtn_search;
	
	private Button mBtn_return;
	
	private ListView mListView;
	
	private QuickAction mMenuBar;
	
	private ImageView mivMenu;
	
	/**
	 * Makes the loading dialog appear only on the first resume; later resumes reload without it.
	 */
	private boolean mHasShowLoadingDialog;
	
	/**
	 * Kept negative so it can never clash with the long-press dialog ids, which are list positions
	 * starting at 0.
	 */
	private static final int DIALOG_LOADING  = -1;
	
	/**
	 * Menu ids are the row positions of the menu entries, in the order initMenuBar adds them.
	 */
	private static final int ID_MISSED_CALL = 0;
	private static final int ID_CLEAR_LOG = 1;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weihu_call_recode_page);

		mNorecoderText = this.findViewById(R.id.no_recoder_text);
		mBtn_search = findViewById(R.id.btn_search);
		mBtn_return = findViewById(R.id.btn_return);
		mivMenu = findViewById(R.id.ivMenu);

        mBtn_search.setOnClickListener(this);
        mBtn_return.setOnClickListener(this);
        mivMenu.setOnClickListener(this);

		mListView = this.findViewById(R.id.call_recode_list);
		// mWHCallGroupList is still null here, so the adapter starts with no data; rows arrive
		// through updateData once the task finishes.
		mCallRecodeAdapter = new WHCallRecordAdapter(this, mWHCallGroupList);

		mListView.setAdapter(mCallRecodeAdapter);
		
		initMenuBar();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Intent mIntent = new Intent(WHCallRecordGroupActivity.this, WHCallLogsActivity.class);
				// Every extra is read from the adapter's current item, so with the missed-call
				// filter on, the position refers to the filtered list.
				mIntent.putExtra(Constants.WH_NICK_NAME, ((WHCallGroup) mCallRecodeAdapter.getItem(position)).screen_name);
				mIntent.putExtra(Constants.WH_USER_ID, ((WHCallGroup) mCallRecodeAdapter.getItem(position)).uid);
				mIntent.putExtra(Constants.WH_FRIEND_URL, ((WHCallGroup) mCallRecodeAdapter.getItem(position)).profile_image_url);
				mIntent.putExtra(Constants.WH_STATE, ((WHCallGroup) mCallRecodeAdapter.getItem(position)).state);
				mIntent.putExtra(Constants.WH_VERIFIED, ((WHCallGroup) mCallRecodeAdapter.getItem(position)).verified);

				startActivity(mIntent);
			}
		});
		mListView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View view,
					int position, long id) {
				// the dialog id is the list position of the pressed item; a dialog cached for it
				// (dismissed with back) may be for another group, so it is built anew
				removeDialog(position);
				showDialog(position);

				return true;
			}
		});
		
		
		
        // Opening this screen counts as seeing missed calls, so the call notification is cancelled
        // and the unread counter reset.
        NotificationManager nManager = (NotificationManager )this.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(R.string.notifi_call);
        Constants.UNREAD_CALL_NOTIFICATION = 0;
        
        mHasShowLoadingDialog = false;

	}
	
	private void initMenuBar(){
		mMenuBar = new QuickAction(this, 1);
		ArrayList<String> mMenuList = new ArrayList<String>();
		mMenuList.add(getResources().getString(R.string.menu_miss_call));
		mMenuList.add(getResources().getString(R.string.menu_clear_record));
		
		
		WHMenuListView v = new WHMenuListView(this);
		v.setList(mMenuList);
		v.setLayoutParams(126,50);
		
		
		mMenuBar.setMainView(v);
		
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int actionId, long id) {
				mMenuBar.dismiss();
				// Checks the full list, not the filtered one, so both actions are refused until at
				// least one group has loaded.
				if(mWHCallGroupList == null || mWHCallGroupList.isEmpty()){
					Toast.makeText(WHCallRecordGroupActivity.this, R.string.no_call_recoder_text,
						Toast.LENGTH_LONG).show();
					return;
				}
								
				switch (actionId) {
				case ID_MISSED_CALL: {
					mWHMissCallGroupList = new ArrayList<WHCallGroup>();
										
					// Keeps only groups whose newest log was missed; a friend with an older missed
					// call but a newer received call is left out. The result goes to the adapter
					// only, so the full list is untouched and the next resume shows everything
					// again.
					for(WHCallGroup callGroup : mWHCallGroupList ){
						if(callGroup.lastCallType == WHCallType.MISSED){
							mWHMissCallGroupList.add(callGroup);
						}
					}
					mCallRecodeAdapter.updateData(mWHMissCallGroupList);
					break;
				}
				case ID_CLEAR_LOG: {
					String content = getResources().getString(R.string.clear_call_logs);
					AlertDialogManager.createPromptDeleteDialog(WHCallRecordGroupActivity.this,content,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Deletes the stored logs first, then empties the in-memory list
								// so the adapter and the empty-text label match the database.
								WHCallLogDao.deletAllWHCallLogs(WHCallRecordGroupActivity.this);
								mWHCallGroupList.clear();
								mNorecoderText.setVisibility(View.VISIBLE);
								mCallRecodeAdapter.updateData(mWHCallGroupList);
							}

						}, null).show();
					
					break;
				}
				default:
					break;
				}
				
			}
			
		});

		mMenuBar.setOnDismissListener(new QuickAction.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Restores the normal icon and background that openActionMenu swapped for the
				// pressed look.
				mivMenu.setImageResource(R.drawable.btn_more);
				mivMenu.setBackgroundResource(R.drawable.btn_back);
			}
		});
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		if(!mHasShowLoadingDialog) {
			showDialog(DIALOG_LOADING);
			mHasShowLoadingDialog = true;
		}
		
		// Runs on every resume, so logs added or deleted elsewhere show up when the user comes
		// back.
		new CreateCallLogGroupListFromDBTask().execute();

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.btn_return:			
			this.finish();
			break;
		case R.id.ivMenu:
			openActionMenu();
			break;
		case R.id.btn_search:
			Intent intent = new Intent(this, WHSearchCallsActivity.class);
			Bundle bundle = new Bundle();
			// Passes the full group list, not a filtered view; before the first load finishes this
			// is null.
			bundle.putParcelableArrayList("call_log_GROUP_list", mWHCallGroupList);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
			
		default:
			break;
		}
		
	}
	
	public void openActionMenu()
	{
		mMenuBar.show(mivMenu);
		// The pressed look stays until the menu's dismiss listener resets it.
		mivMenu.setImageResource(R.drawable.more_press);
		mivMenu.setBackgroundResource(R.drawable.title_pressed_bg);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			openActionMenu();
		}	
		// The menu key opens the menu and is still passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// A title of "" gives a progress dialog showing only the loading text.
		if( id == DIALOG_LOADING){
		return ProgressDialog.show(this, "", getString(R.string.is_loading));
		}
		
		// Any other id is a list position set by the long-press handler.
		final int position = id;
		
		// The group is captured when the dialog is built. Because Activity caches dialogs by id,
		// the long press removes the cached one first, so each long press rebuilds it.
		final WHCallGroup callGroup = (WHCallGroup) mCallRecodeAdapter.getItem(position);

		ArrayList<String> mCalledOrRecoderList = new ArrayList<String>();
		mCalledOrRecoderList.add(getString(R.string.context_menu_call));
		mCalledOrRecoderList.add(getString(R.string.context_menu_send));
		mCalledOrRecoderList.add(getString(R.string.context_menu_contact));
		// Entry order must match the CONTEXT_MENU_ constants, since the click handler switches on
		// the row index.
		mCalledOrRecoderList.add(getString(R.string.context_menu_delete_call_log));

		return AlertDialogManager.createListDialog(this,
				mCalledOrRecoderList,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int which, long id) {
						switch (which) {

						case CONTEXT_MENU_CALL:
						{
							Intent intent_call = new Intent(WHCallRecordGroupActivity.this,WHCallingActivity.class);
							Bundle bundle = new Bundle();
							bundle.putLong("call_to_user", callGroup.uid);							
							bundle.putString(Constants.WH_BECALLED_NAME, callGroup.screen_name);					 
							bundle.putString(Constants.WH_FRIEND_URL, callGroup.profile_image_url);
							intent_call.putExtras(bundle);
							startActivity(intent_call);
							
							break;
						}
						case CONTEXT_MENU_SEND: {
							Intent mIntent = new Intent(
									WHCallRecordGroupActivity.this,
									WHMessageLogsActivity.class);
							mIntent.putExtra("user_name",
									callGroup.screen_name);
							mIntent.putExtra("user_id", callGroup.uid);
							startActivity(mIntent);

							break;
						}
						case CONTEXT_MENU_CONTACT: {
							Intent intent = new Intent(
									WHCallRecordGroupActivity.this,
									WHFriendDetailActivity.class);
							intent.putExtra("FRIEND_OBJECT",
									WHFriendDao.getFriend(
											WHCallRecordGroupActivity.this,
											callGroup.uid));
							startActivity(intent);
							break;
						}
						case CONTEXT_MENU_DELETE_ALL: {
							// Deletes every stored log of this friend through the content
							// provider, matched by uid.
							getContentResolver().delete(WHProvider.URI_CALL_LOG, "uid=?", new String[] { String.valueOf(callGroup.uid) });
							// Removes by object equality, so it works whether or not the
							// missed-call filter is showing.
							mWHCallGroupList.remove(callGroup);
							if (mWHCallGroupList != null && !mWHCallGroupList.isEmpty()) {
								mNorecoderText.setVisibility(View.GONE);
							} else {
								mNorecoderText.setVisibility(View.VISIBLE);
							}
							mCallRecodeAdapter.updateData(mWHCallGroupList);
							break;
						}		
						default:
							break;
						}
						// drop the cached dialog so the next long press rebuilds it for the current item
						removeDialog(position);	
						
					}
					
				}, callGroup.screen_name);
	}

	
	/**
	 * Builds the groups off the UI thread and publishes them in onPostExecute; a new instance runs
	 * on each resume.
	 */
	private class CreateCallLogGroupListFromDBTask extends AsyncTask<Object, Integer, ArrayList<WHCallGroup>>{
		
		ArrayList<WHCallGroup> result;
		ArrayList<WHFriend> friendlist; 
		
		@Override
		protected ArrayList<WHCallGroup> doInBackground(Object... params) {
			result = new ArrayList<WHCallGroup>();					
			// Groups follow friend-list order; a friend with no logs gets no group.
			friendlist = WHFriendDao.getFriendList(WHCallRecordGroupActivity.this);
			
			if(friendlist != null && !friendlist.isEmpty()){					
				for (WHFriend friend : friendlist) {										
					WHCallGroup	callGroup = new WHCallGroup();							
					callGroup.uid = friend.uid;
					callGroup.screen_name = friend.getScreenName();
					callGroup.fullSpellName = StringUtil.getFullSpellOfString(callGroup.screen_name);
					callGroup.profile_image_url = friend.profile_image_url;
					callGroup.state = friend.state;
					callGroup.verified = friend.verified;
					Logger.d(TAG,"friend.uid == " +friend.uid);
					// Sorting by _id descending puts the newest log first, assuming ids grow as
					// logs are stored.
					ArrayList<WHCallLog> callLogList =  WHCallLogDao.queryWHCallLogs(WHCallRecordGroupActivity.this, friend.uid,"_id desc");
					Logger.d(TAG,"callLogList == " + (callLogList == null?0:callLogList.size()));
					if(callLogList != null && !callLogList.isEmpty()){		
						// newest log first, it describes the group
						WHCallLog lastCallLog = callLogList.get(0);
							
						// The count covers all of the friend's logs, and the type and time come
						// from the newest only. For example, three logs whose newest is missed
						// give calllogCount 3 and lastCallType MISSED.
						callGroup.calllogCount = callLogList.size();
						callGroup.lastCallType = lastCallLog.status;
						callGroup.lastCallTime = lastCallLog.starttime;
						callGroup.lastCallDuration = lastCallLog.duration;
						callGroup.starttime = lastCallLog.starttime;
						Logger.d(TAG,"callLogListcallGroup.calllogCount == " + callGroup.calllogCount);
						result.add(callGroup);
					}
				}
																				
			}
			return result;
		}
		

		@Override
		protected void onPostExecute(ArrayList<WHCallGroup> result) {
			// Replaces the full list, dropping any missed-call filter shown before.
			mWHCallGroupList = result;
			
			if (mWHCallGroupList != null && !mWHCallGroupList.isEmpty()) {
				mNorecoderText.setVisibility(View.GONE);
			} else {
				mNorecoderText.setVisibility(View.VISIBLE);
			}
			mCallRecodeAdapter.updateData(mWHCallGroupList);
			
			// Dismisses and discards the loading dialog; after later resumes it was never shown.
			removeDialog(DIALOG_LOADING);
		}
		
	}
	
	/**
	 * Row indexes of the long-press dialog entries, in the order onCreateDialog adds them.
	 */
	private static final int CONTEXT_MENU_CALL = 0;
	private static final int CONTEXT_MENU_SEND = 1;
	private static final int CONTEXT_MENU_CONTACT = 2;
	private static final int CONTEXT_MENU_DELETE_ALL = 3; 

}
