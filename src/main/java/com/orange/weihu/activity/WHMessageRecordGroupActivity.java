/*
 * Shows the user's message conversations grouped by user, loaded from WHMessageLogDao on a
 * background task each time the activity resumes and again whenever an "ACTION_MESSAGE" broadcast
 * arrives while it is in front. One list and one adapter serve three modes. In normal mode a tap
 * opens that user's message log. In search mode the text box filters the adapter, and
 * mFilterListener updates the result count. In delete mode taps toggle uids in mSelectList. The
 * Back key leaves search or delete mode before it leaves the activity. A long press opens a dialog
 * keyed by the item's position, whose entries call, message, show the contact or delete that
 * user's log.
 */
package com.orange.weihu.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.component.QuickAction;
import com.orange.weihu.data.WHMessageGroup;
import com.orange.weihu.data.WHMessageLogDao;
import com.orange.weihu.util.AlertDialogManager;

import java.util.ArrayList;

public class WHMessageRecordGroupActivity extends UMengActivity implements
View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Row indexes of the long-press dialog, in the order onCreateDialog adds its entries; index 3
	 * runs deleteMessageLog for that item's single user.
	 */
	private static final int CONTEXT_MENU_CALL = 0;
	private static final int CONTEXT_MENU_SEND = 1;
	private static final int CONTEXT_MENU_CONTACT = 2;
	private static final int CONTEXT_MENU_DELETE_ALL = 3;
	private Handler mHandler = new Handler();
	private View mBtn_add;
	private Button mBtn_return;
	private ImageView mivMenu;
	private QuickAction mMenuBar;
	private ListView mListView;
	private WHMessageRecordGroupAdaper mMessageRecordGroupAdaper;
	/**
	 * Stays null until the first load finishes, and each load or batch delete replaces it as a
	 * whole; the adapter is first built with this null value.
	 */
	private ArrayList<WHMessageGroup> mMessageGroupList = null;
	/**
	 * Only one mode is expected at a time; goBack checks search before delete.
	 */
	private boolean inDeletePage = false;
	private boolean inSearchPage = false;
	/**
	 * Makes the loading dialog appear for the first load only, so reloads from later resumes or
	 * broadcasts run without it.
	 */
	private boolean mHasShowLoadingDialog;
	/**
	 * Never holds a uid twice, because both selectAll and onItemClick check contains before
	 * adding.
	 */
	private ArrayList<Long> mSelectList = new ArrayList<Long>();

	/**
	 * Negative ids, so they can never collide with the list positions that long presses use as
	 * dialog ids.
	 */
	private static final int DIALOG_DELETE_WAIT = -1;
	private static final int DIALOG_LOADING = -2;
	/**
	 * Row indexes of the menu popup, in the order initMenuBar adds its strings.
	 */
	private static final int ID_SEARCH = 0;
	private static final int ID_DELETE_ALL = 1;

	private Button mBtn_BackFromSearch;
	private View mllMainTitle;

	private View mllSearchTitle;

	private TextView mtvResultCount;
	private View mDelete;
	private EditText metFilterName;
	private View mbtnSelectAll;
	private View mDeleteConfirm;
	private TextView mtvDeleteCount;

	private View mllDeleteTitle;
	private View mllDeleteBottom;
	private View mNoRecord;
	private View mllSearchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_message_recode_page);
		mBtn_add = findViewById(R.id.btn_new_message);
		mBtn_return = findViewById(R.id.btn_return);
		mivMenu = findViewById(R.id.ivMenu);
		mBtn_BackFromSearch = findViewById(R.id.btn_back_from_search);
		mllMainTitle = findViewById(R.id.llMainTitle);
		mllSearchTitle = findViewById(R.id.llSearchTitle);
		mllDeleteTitle = findViewById(R.id.llDeleteTitle);
		mllDeleteBottom = findViewById(R.id.bottom_linear);
		mllSearchResult = findViewById(R.id.result_count_layout);
		metFilterName = findViewById(R.id.user_name_text);
		metFilterName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering runs asynchronously on each edit; mFilterListener receives the match
				// count when it finishes.
				if (mMessageRecordGroupAdaper != null) {
					mMessageRecordGroupAdaper.getFilter().filter(s,
							mFilterListener);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while there is text to clear.
				if (s.length() > 0) {
					mDelete.setVisibility(View.VISIBLE);
				} else {
					mDelete.setVisibility(View.GONE);
				}
			}
		});
		mtvResultCount = findViewById(R.id.result_count);
		mDelete = findViewById(R.id.edit_delete);
		mbtnSelectAll = findViewById(R.id.btn_select_all);
		mDeleteConfirm = findViewById(R.id.btn_delete_confirm);
		mtvDeleteCount = findViewById(R.id.delete_num);
		mNoRecord = findViewById(R.id.no_record_text);

		mDeleteConfirm.setOnClickListener(this);
		mbtnSelectAll.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mBtn_add.setOnClickListener(this);
		mBtn_return.setOnClickListener(this);
		mBtn_BackFromSearch.setOnClickListener(this);
		mivMenu.setOnClickListener(this);

		mListView = findViewById(R.id.message_recode_list);
		// Starts with an empty (null) list; loadMessageGroup, run from onResume, supplies the
		// data.
		mMessageRecordGroupAdaper = new WHMessageRecordGroupAdaper(this,
				mMessageGroupList);
		mListView.setAdapter(mMessageRecordGroupAdaper);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item position doubles as the dialog id, so onCreateDialog can find the
				// pressed item again. A dialog cached for that id may be for another item, so it
				// is built anew.
				removeDialog(position);
				showDialog(position);
				return true;
			}
		});
		// Opening this screen cancels the notification posted under the id R.string.notifi_msg and
		// zeroes the shared unread counter.
		initMenuBar();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(R.string.notifi_msg);
		Constants.UNREAD_MSG_NOTIFICATION = 0;
		mHasShowLoadingDialog = false;
	}

	private void initMenuBar() {
		mMenuBar = new QuickAction(this, 1);
		ArrayList<String> contextMenuData = new ArrayList<String>();
		contextMenuData.add(getResources().getString(R.string.menu_search));
		contextMenuData.add(getResources()
				.getString(R.string.menu_batch_delete));
		WHMenuListView menuListView = new WHMenuListView(this);
		menuListView.setList(contextMenuData);
		menuListView.setLayoutParams(126, 50);
		mMenuBar.setMainView(menuListView);
		menuListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int actionId, long id) {
						// Dismissal is posted to the handler, so it runs after this callback
						// returns, after the chosen action below.
						mHandler.post(new Runnable() {
							public void run() {
								mMenuBar.dismiss();
							}
						});
						// Both menu actions need loaded groups; a null or empty list gives a toast
						// instead.
						if (mMessageGroupList == null
								|| mMessageGroupList.isEmpty()) {
							Toast.makeText(getApplicationContext(),
									R.string.no_message_hint,
									Toast.LENGTH_SHORT).show();
						} else {
							// actionId is the clicked row's position in the menu list.
							switch (actionId) {
							case ID_SEARCH:
								goToSearch();
								break;
							case ID_DELETE_ALL:
								goToDelete();
								break;
							default:
								break;
							}
						}

					}
				});
		// Undoes the pressed icon and background that openActionMenu set.
		mMenuBar.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				mivMenu.setImageResource(R.drawable.btn_more);
				mivMenu.setBackgroundResource(R.drawable.btn_back);
			}
		});
	}

	/**
	 * Anchors the popup to the menu icon and shows the icon as pressed until the popup is
	 * dismissed.
	 */
	public void openActionMenu() {
		mMenuBar.show(mivMenu);
		mivMenu.setImageResource(R.drawable.more_press);
		mivMenu.setBackgroundResource(R.drawable.title_pressed_bg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadMessageGroup();
		// Registered only while resumed and paired with the unregister in onPause; with a
		// permission given, only senders holding Constants.PERMISSION_MESSAGE can deliver the
		// broadcast.
		registerReceiver(messageReceiver, new IntentFilter("ACTION_MESSAGE"), Constants.PERMISSION_MESSAGE, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is caught and logged here.
			unregisterReceiver(messageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadMessageGroup() {
		if (!mHasShowLoadingDialog) {
			showDialog(DIALOG_LOADING);
			mHasShowLoadingDialog = true;
		}
		// The query runs off the UI thread, and onPostExecute applies the result on the main
		// thread.
		new AsyncTask() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Object doInBackground(Object... params) {
				return WHMessageLogDao
						.queryWHMessageGroups(WHMessageRecordGroupActivity.this);
			}

			@Override
			protected void onPostExecute(Object result) {
				// A null result keeps whatever list was there before.
				if (result != null) {
					mMessageGroupList = (ArrayList<WHMessageGroup>) result;
				}
				// Runs even for a null result, so the empty-state view matches the list that is
				// kept.
				updateList(mMessageGroupList);
				// Called after every load; only the first load actually showed this dialog.
				removeDialog(DIALOG_LOADING);
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Two overloads: this one keeps the adapter's current selection, and the other also passes a
	 * selection list, which deleteAll sets to null.
	 */
	private void updateList(ArrayList<WHMessageGroup> data) {
		checkData(data);
		mMessageRecordGroupAdaper.updateData(data);
	}

	private void updateList(ArrayList<WHMessageGroup> data,
			ArrayList<Long> selectList) {
		checkData(data);
		mMessageRecordGroupAdaper.updateData(data, selectList);
	}

	/**
	 * Swaps the list for the "no record" view when there are no groups.
	 */
	private void checkData(ArrayList<WHMessageGroup> data) {
		if (data == null || data.isEmpty()) {
			mNoRecord.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mNoRecord.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each matching broadcast starts a full reload; with overlapping loads, the last onPostExecute
	 * to run sets the list.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessageGroup();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.ivMenu:
			openActionMenu();
			break;
		case R.id.btn_new_message:
			Intent intent = new Intent(this, WHNewMessageActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_back_from_search:
			backFromSearch();
			break;
		case R.id.edit_delete:
			metFilterName.setText("");
			break;
		case R.id.btn_delete_confirm:
			if (mSelectList.size() > 0) {
				// Replaces every '0' character in the delete_dialog_content string with the
				// selection size, so with 3 uids selected each '0' becomes '3'.
				AlertDialogManager
						.createPromptDeleteDialog(
								this,
								getString(R.string.delete_dialog_content)
										.replace(
												"0",
												String.valueOf(mSelectList.size())),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										deleteAll();
									}
								}, null).show();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.select_first_please, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.btn_select_all:
			selectAll();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the adapter's current count until the first filter result replaces it.
	 */
	private void goToSearch() {
		inSearchPage = true;
		mDelete.setVisibility(View.GONE);
		mllMainTitle.setVisibility(View.GONE);
		mllSearchTitle.setVisibility(View.VISIBLE);
		mllSearchResult.setVisibility(View.VISIBLE);
		mtvResultCount
				.setText(mMessageRecordGroupAdaper == null ? "0"
						: String.valueOf(mMessageRecordGroupAdaper
								.getCount()));
	}

	private void goToDelete() {
		inDeletePage = true;
		mllMainTitle.setVisibility(View.GONE);
		mllDeleteTitle.setVisibility(View.VISIBLE);
		mllDeleteBottom.setVisibility(View.VISIBLE);
		// The counter starts at 0, matching the empty selection that backFromDelete leaves behind.
		mtvDeleteCount.setText("0");
	}

	private void backFromSearch() {
		inSearchPage = false;
		mllMainTitle.setVisibility(View.VISIBLE);
		mllSearchTitle.setVisibility(View.GONE);
		mllSearchResult.setVisibility(View.GONE);
		// Clearing the text fires the watcher, which filters again with empty text and hides the
		// clear button.
		metFilterName.setText("");
	}

	private void backFromDelete() {
		inDeletePage = false;
		mllMainTitle.setVisibility(View.VISIBLE);
		mllDeleteTitle.setVisibility(View.GONE);
		mllDeleteBottom.setVisibility(View.GONE);
		// The adapter is told only when there was a selection to clear.
		if (mSelectList.size() > 0) {
			mSelectList.clear();
			mMessageRecordGroupAdaper.updateSelectList(mSelectList);
		}
	}

	/**
	 * Returns true when Back was used to leave a mode, so onKeyDown consumes the key instead of
	 * finishing the activity.
	 */
	private boolean goBack() {
		boolean needConsume = true;
		if (inSearchPage) {
			backFromSearch();
		} else if (inDeletePage) {
			backFromDelete();
		} else {
			needConsume = false;
		}
		return needConsume;
	}

	private void selectAll() {
		int count = mMessageRecordGroupAdaper.getCount();
		long uid;
		boolean update = false;
		// Walks the adapter rows, which during a search are only the filtered ones.
		for (int i = 0; i < count; i++) {
			uid = ((WHMessageGroup) mMessageRecordGroupAdaper.getItem(i)).uid;
			if (!mSelectList.contains(uid)) {
				mSelectList.add(uid);
				update = true;
			}
		}
		// Updates only if some uid was new; for example, 5 rows with 2 already selected adds 3,
		// and the counter then shows 5.
		if (update) {
			mMessageRecordGroupAdaper.updateSelectList(mSelectList);
			mtvDeleteCount.setText(String.valueOf(count));
		}
	}

	/**
	 * The deletion and the fresh query both run in the background, and the wait dialog spans both.
	 */
	private void deleteAll() {
		int selectCount = mSelectList.size();
		if (selectCount > 0) {
			new AsyncTask() {
				@Override
				protected void onPreExecute() {
					showDialog(DIALOG_DELETE_WAIT);
				}

				@SuppressWarnings("unchecked")
				@Override
				protected Object doInBackground(Object... params) {
					// params[0] is mSelectList itself, not a copy; it is cleared only in
					// onPostExecute, after the background delete has finished.
					ArrayList<Long> selectList = (ArrayList<Long>) params[0];
					WHMessageLogDao.deletWHMessageLogsByUidLis(
							WHMessageRecordGroupActivity.this, selectList);
					return WHMessageLogDao
							.queryWHMessageGroups(WHMessageRecordGroupActivity.this);
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(Object result) {
					// The selection empties after the delete, so the adapter gets a null selection
					// and the counter goes back to 0.
					mSelectList.clear();
					mMessageGroupList = result == null ? null
							: (ArrayList<WHMessageGroup>) result;
					updateList(mMessageGroupList, null);
					mtvDeleteCount.setText("0");
					removeDialog(DIALOG_DELETE_WAIT);
				}
			}.execute(mSelectList);
		}
	}

	/**
	 * Deletes one user's log; the DAO result is a Boolean, and a null result counts as failure.
	 */
	private void deleteMessageLog(final long uid, final int postion) {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				return WHMessageLogDao.deletWHMessageLog(
						WHMessageRecordGroupActivity.this, uid);
			}

			@Override
			protected void onPostExecute(Object result) {
				boolean delete = result != null ? (Boolean) result : false;
				if (delete) {
					try {
						// position is the adapter's (the filtered list during a search), so the group
						// shown there is removed from mMessageGroupList; a failed removal is caught
						// and the toast still reports the stored result.
						mMessageGroupList.remove(mMessageRecordGroupAdaper.getItem(postion));
						updateList(mMessageGroupList);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(getApplicationContext(),
						delete ? R.string.delete_success
								: R.string.delete_faild, Toast.LENGTH_SHORT)
						.show();
			}
		}.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (goBack()) {
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			openActionMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the adapter, which is the filtered list during a search.
		final WHMessageGroup messageGroup = (WHMessageGroup) mMessageRecordGroupAdaper
				.getItem(position);
		long uid = messageGroup.uid;
		if (inDeletePage) {
			if (mSelectList.contains(uid)) {
				// uid is a long, which cannot narrow to int, so this calls remove(Object) on the
				// boxed value and removes by value, not by index.
				mSelectList.remove(uid);
			} else {
				mSelectList.add(uid);
			}
			mtvDeleteCount.setText(String.valueOf(mSelectList.size()));
			mMessageRecordGroupAdaper.updateSelectList(mSelectList);
		} else {
			// Uses the same extra keys as the "send" entry of the long-press dialog.
			Intent intent = new Intent(this, WHMessageLogsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("user_name", messageGroup.getScreenName());
			bundle.putLong("user_id", uid);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (id == DIALOG_DELETE_WAIT) {
			// ProgressDialog.show already displays the dialog; it is returned so the activity can
			// manage and remove it.
			dialog = ProgressDialog.show(this, "",
					getString(R.string.is_deleting_hint));
		} else if (id == DIALOG_LOADING) {
			dialog = ProgressDialog.show(this, "",
					getString(R.string.is_loading));
		} else {
			// any other id is the list position of the long-pressed item
			final int position = id;
			// The group is looked up when the dialog is built, which is why a long press removes
			// the cached dialog first.
			final WHMessageGroup messageGroup = (WHMessageGroup) mMessageRecordGroupAdaper
					.getItem(position);
			ArrayList<String> dialogContent = new ArrayList<String>();
			dialogContent.add(getString(R.string.context_menu_call));
			dialogContent.add(getString(R.string.context_menu_send));
			dialogContent.add(getString(R.string.context_menu_contact));
			dialogContent.add(getString(R.string.context_menu_delete_msg_log));
			dialog = AlertDialogManager.createListDialog(this, dialogContent,
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int whichSelect, long itemId) {
							// whichSelect is the row index, matched against the CONTEXT_MENU
							// constants.
							switch (whichSelect) {
							case CONTEXT_MENU_CALL:
								Intent intent_call = new Intent(
										WHMessageRecordGroupActivity.this,
										WHCallingActivity.class);
								intent_call.putExtra("call_to_user",
										messageGroup.uid);
								intent_call.putExtra(
										Constants.WH_BECALLED_NAME,
										messageGroup.getScreenName());
								intent_call
										.putExtra(
												Constants.WH_FRIEND_URL,
												messageGroup.profile_image_url);
								startActivity(intent_call);
								break;
							case CONTEXT_MENU_SEND:
								Intent mIntent = new Intent(
										WHMessageRecordGroupActivity.this,
										WHMessageLogsActivity.class);
								mIntent.putExtra("user_name",
										messageGroup.getScreenName());
								mIntent.putExtra("user_id", messageGroup.uid);
								startActivity(mIntent);
								break;
							case CONTEXT_MENU_CONTACT:
								Intent intent = new Intent(
										WHMessageRecordGroupActivity.this,
										WHFriendDetailActivity.class);
								intent.putExtra("FRIEND_UID", messageGroup.uid);
								startActivity(intent);
								break;
							case CONTEXT_MENU_DELETE_ALL:
								deleteMessageLog(messageGroup.uid, position);
								break;
							}
							// Drops the cached dialog after any choice; the next long press at
							// this position rebuilds it either way.
							removeDialog(position);
						}
					}, messageGroup.getScreenName());
		}
		return dialog;
	}

	/**
	 * When nothing matches, the list and result count are hidden and "no record" shows. Otherwise
	 * the count appears only in search mode.
	 */
	private Filter.FilterListener mFilterListener = new Filter.FilterListener() {
		@Override
		public void onFilterComplete(int count) {
			if (count == 0) {
				mListView.setVisibility(View.GONE);
				mNoRecord.setVisibility(View.VISIBLE);
				mllSearchResult.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.VISIBLE);
				mNoRecord.setVisibility(View.GONE);
				if (inSearchPage) {
					mllSearchResult.setVisibility(View.VISIBLE);
					mtvResultCount.setText(String.valueOf(count));
				}
			}
		}
	};
}
