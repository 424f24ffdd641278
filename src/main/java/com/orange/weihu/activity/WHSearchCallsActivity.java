/*
 * Shows a searchable list of call groups passed in through the launching Intent and narrows it as
 * the user types a name. onCreate reads the list, binds it to a WHCallRecordAdapter and builds a
 * WHUserNameFilter over the same list with this activity as its listener. Text edits and delete
 * key presses call the filter, and the filter reports matches back through onCompleted, which
 * swaps the adapter data and toggles the no-record text and the count. Tapping a row opens
 * WHCallLogsActivity for that group's user.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHCallGroup;

import java.util.ArrayList;

/** 
 * 父类：{@link Activity }
 * <p>功能：搜索通话记录
 * 
 */
public class WHSearchCallsActivity extends UMengActivity implements View.OnClickListener,
	WHUserNameFilter.OnFileterCompletedListener<WHCallGroup>{
	private static final String TAG = "WHSearchCallsActivity";
	
	private TextView mNorecoderText;
	private EditText mUserNameEdit;
	private Button mBtn_return;
	private Button mBtn_edit_search;
	private Button mBtn_edit_delete;
	private TextView mResult_count;
	private ListView mListView;
	private WHCallRecordAdapter mCallRecodeAdapter;
	private LinearLayout mResult_count_layout;
	// 通话分组列表
	private ArrayList<WHCallGroup> mWHCallGroupList;
	// 过滤器
	private WHUserNameFilter<WHCallGroup> mFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_search_call_page);
		// 获取数据
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Stays null when the Intent has no extras; the adapter, the filter and the
			// empty-state check below then all receive that null list.
			mWHCallGroupList = bundle.getParcelableArrayList("call_log_GROUP_list");
		}
		mBtn_return = this.findViewById(R.id.btn_return);
		mBtn_edit_search = this.findViewById(R.id.edit_search);
		mBtn_edit_delete = this.findViewById(R.id.edit_delete);
		// The clear button starts hidden because the search box starts empty; afterTextChanged
		// shows it again once text is entered.
		mBtn_edit_delete.setVisibility(View.GONE);
		mResult_count = this.findViewById(R.id.result_count);
		mResult_count_layout = this.findViewById(R.id.result_count_layout);
		mListView = this.findViewById(R.id.search_out_call_list);
		mBtn_return.setOnClickListener(this);
		mBtn_edit_search.setOnClickListener(this);
		mBtn_edit_delete.setOnClickListener(this);
		mNorecoderText = this.findViewById(R.id.no_recoder_text);
		mUserNameEdit = this.findViewById(R.id.user_name_text);
		mCallRecodeAdapter = new WHCallRecordAdapter(WHSearchCallsActivity.this,
				mWHCallGroupList);
		mListView.setAdapter(mCallRecodeAdapter);
		// With no call groups the page opens on the no-record text. Otherwise the count shows the
		// full list size before any filtering, so 12 groups give "12".
		if (mWHCallGroupList == null || mWHCallGroupList.isEmpty()) {
			mNorecoderText.setVisibility(View.VISIBLE);
			mResult_count_layout.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		} else {
			mNorecoderText.setVisibility(View.GONE);
			mResult_count_layout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
			mResult_count.setText(mWHCallGroupList.size() + "");
		}
	
		mFilter = new WHUserNameFilter<WHCallGroup>(mWHCallGroupList, this);
		registViewListener();
	}
	/** 
	 * 功能：注册相关事件处理
	 * 
	 * 
	 */
	private void registViewListener(){
		mUserNameEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A delete press re-runs the filter on the current text. When the box is already
				// empty nothing is filtered, and returning false lets the EditText still handle
				// the key.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					EditText editText = (EditText) v;
					Logger.d(TAG, "KEYCODE_DEL word is empty= "
							+ TextUtils.isEmpty(editText.getText().toString()));
					if (!(TextUtils.isEmpty(editText.getText().toString()))) {
						mFilter.filter(editText.getText().toString());
					}
				}
				return false;
			}
		});
		mUserNameEdit.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String word = s.toString();
				Logger.d(TAG, "afterTextChanged word is empty= "
						+ TextUtils.isEmpty(word));
				if (TextUtils.isEmpty(word)) {
					mBtn_edit_delete.setVisibility(View.GONE);
				} else {
					mBtn_edit_delete.setVisibility(View.VISIBLE);
				}
				// Runs on every edit, including an empty word once the text is cleared, so the
				// filter decides what an empty query returns.
				mFilter.filter(word);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
						Intent mIntent = new Intent(WHSearchCallsActivity.this,WHCallLogsActivity.class);
						// The position indexes the adapter's current data, which after filtering
						// is the last list passed to onCompleted rather than the full list.
						mIntent.putExtra(Constants.WH_NICK_NAME,((WHCallGroup) mCallRecodeAdapter.getItem(position)).screen_name);
						mIntent.putExtra(Constants.WH_USER_ID, ((WHCallGroup) mCallRecodeAdapter.getItem(position)).uid);
						mIntent.putExtra(Constants.WH_FRIEND_URL, ((WHCallGroup) mCallRecodeAdapter.getItem(position)).profile_image_url);
						startActivity(mIntent);
			}
			
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.edit_delete:
			// Clearing the text fires afterTextChanged, which hides this button and filters on the
			// empty word; the adapter is then emptied directly.
			mUserNameEdit.setText(null);
			mCallRecodeAdapter.updateData(null);
			break;
		}
	}

	@Override
	public void onCompleted(ArrayList<WHCallGroup> list) {
		Logger.d(TAG, "list size = " + list.size());
		// An empty match list shows the no-record text and hides the count. The list view's
		// visibility is left as onCreate set it.
		if (list == null || list.isEmpty()) {
			mNorecoderText.setVisibility(View.VISIBLE);
			mResult_count_layout.setVisibility(View.GONE);
		} else {
			mNorecoderText.setVisibility(View.GONE);
			mResult_count_layout.setVisibility(View.VISIBLE);
			mResult_count.setText(list.size() + "");
		}
		mCallRecodeAdapter.updateData(list);
	}

}
