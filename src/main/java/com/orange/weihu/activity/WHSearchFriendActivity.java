/*
 * Lets the user search, by name, the friend list handed over in the launching Intent, and open a
 * friend's detail page from the results. onCreate binds the list to a WHSearchFriendListAdapter
 * and to a WHUserNameFilter built over the same list. Each edit of the search box is passed to the
 * filter, and its matches come back through onCompleted, which replaces the adapter data and
 * refreshes the count and no-match views through checkResult.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.data.WHFriend;

import java.util.ArrayList;

/**
 * {@link Activity}
 * <p>
 * 搜索好友界面 
 */
public class WHSearchFriendActivity extends UMengActivity implements View.OnClickListener, TextWatcher, WHUserNameFilter.OnFileterCompletedListener<WHFriend>,
		AdapterView.OnItemClickListener {

	private EditText mSearchWord;
	private TextView mResult_count;
	private ListView mSearchResult;
	private ArrayList<WHFriend> mFriends;
	private WHSearchFriendListAdapter mAdapter;
	private WHUserNameFilter<WHFriend> mFilter;
	private Button mEdit_delete;
	private View mNoMatchResult;
	private View mResultCountLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_search_friend);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Remains null without extras; the adapter and checkResult treat null as empty, so the
			// page then opens on the no-match view.
			mFriends = bundle.getParcelableArrayList("friend_list");
		}
		mSearchResult = findViewById(R.id.search_result);
		mResult_count = this.findViewById(R.id.result_count);
		mResultCountLayout = this.findViewById(R.id.result_count_layout);
		mNoMatchResult = this.findViewById(R.id.no_match_result);
		mEdit_delete = this.findViewById(R.id.edit_delete);
		mEdit_delete.setOnClickListener(this);
		mSearchResult.setOnItemClickListener(this);
		mAdapter = new WHSearchFriendListAdapter(this, mFriends);
		mSearchResult.setAdapter(mAdapter);
		findViewById(R.id.back).setOnClickListener(this);
		mSearchWord = findViewById(R.id.search_word);
		mSearchWord.addTextChangedListener(this);
		mFilter = new WHUserNameFilter<WHFriend>(mFriends, this);
		checkResult(mFriends);
	}

	/**
	 * Shared by onCreate and onCompleted. A null or empty list shows only the no-match view;
	 * otherwise the list and its count are shown, such as "5" for five friends.
	 */
	private void checkResult(ArrayList<WHFriend> friends) {
		if (friends == null || friends.isEmpty()) {
			mSearchResult.setVisibility(View.GONE);
			mResultCountLayout.setVisibility(View.GONE);
			mNoMatchResult.setVisibility(View.VISIBLE);
		} else {
			mResult_count.setText(friends.size() + "");
			mSearchResult.setVisibility(View.VISIBLE);
			mResultCountLayout.setVisibility(View.VISIBLE);
			mNoMatchResult.setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String word = s.toString();
		if (TextUtils.isEmpty(word)) {
			mEdit_delete.setVisibility(View.GONE);
		} else {
			mFilter.filter(word);
			mEdit_delete.setVisibility(View.VISIBLE);
		}
		// The filter also runs for an empty word, so clearing the box hands the filter an empty
		// query and its result replaces the shown list.
		mFilter.filter(word);
	}

	@Override
	public void onCompleted(ArrayList<WHFriend> list) {
		mAdapter.updateData(list);
		checkResult(list);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The position indexes the adapter's current, possibly filtered, list, so the friend sent
		// to WHFriendDetailActivity is the row that was tapped.
		WHFriend friend = mAdapter.getItem(position);
		Intent intent = new Intent(this, WHFriendDetailActivity.class);
		intent.putExtra("FRIEND_OBJECT", friend);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.edit_delete:
			// Setting empty text fires afterTextChanged, which hides this button and refilters.
			mSearchWord.setText("");
			break;
		}
	}
}
