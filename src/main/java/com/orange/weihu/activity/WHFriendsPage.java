/*
 * Hosts the friends list inside a slipping page. It keeps the full list in mFriends and a filter
 * choice (all, registered or online), and hands the adapter either mFriends or a filtered copy.
 * Any filtered copy is rebuilt from mFriends both when the filter menu is used and when
 * updateFriendList delivers new data, so the choice survives updates. Two QuickAction popups serve
 * the title bar: one picks the filter, the other offers search and invite. While the list scrolls,
 * a floating label shows the index letter of the first visible row, and it is hidden when
 * scrolling stops.
 */
package com.orange.weihu.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.component.QuickAction;
import com.orange.weihu.data.WHFriend;

import java.util.ArrayList;

public class WHFriendsPage extends WHSlippingPage implements AbsListView.OnScrollListener,View.OnClickListener {
	private static final String TAG = "WHFriendsPage";
	private ArrayList<WHFriend> mOnLineFriends;
	private ArrayList<WHFriend> mWeihuFriends;
	private Button mbtnFriendsMenu;
	private ImageView mivMenu;
	private TextView mtvAllFriends;
	public View mShadowLeft;

	/**
	 * The full, unfiltered list. It starts as the same list object the adapter holds, and adapter
	 * updates sort whatever list they receive in place.
	 */
	private ArrayList<WHFriend> mFriends = new ArrayList<WHFriend>();
	private WHFriendListAdapter mAdapter;
    private TextView mtvIndex;
    
    private QuickAction mQuickActionMenu;
    private QuickAction mQuickActionFriendsMenu;
    
    /**
     * The active filter, defaulting to all friends. updateFriendList reads it to reapply the same
     * filter to new data.
     */
    private int mCurrentSelectFriendsMenuId = ID_ALL_FRIENDS;
    
    /**
     * Menu ids equal the row positions in the order the menu items are added, because the click
     * handler switches on the clicked position.
     */
    private static final int ID_SEARCH = 0;
    private static final int ID_INVITE = 1;
    
    private static final int ID_ALL_FRIENDS = 0;
    private static final int ID_WEIHU_FRIENDS = 1;
    private static final int ID_ONLINE_FRIENDS = 2;
    
	public WHFriendsPage(Activity context) {
		super(context, R.layout.page_friends);
		
		ListView friendList = findViewById(R.id.lvFriendList);
		friendList.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                Logger.d(TAG,"list onTouchEvent:"+event.getAction());
                // Only logs touches. Returning false lets the list handle scrolling and clicks as
                // usual.
                return false;
            }
        });
				
		mAdapter = new WHFriendListAdapter(getContext(), mFriends);
		friendList.setAdapter(mAdapter);
		friendList.setOnScrollListener(this);
		
		mtvAllFriends = findViewById(R.id.tvAllFriends);
		
		mbtnFriendsMenu = findViewById(R.id.btnFriendsMenu);
		mbtnFriendsMenu.setOnClickListener(this);
		initFriendMenuBar();
		
		mivMenu = findViewById(R.id.ivMenu);
		mivMenu.setOnClickListener(this);
		initMenuBar();
		
		mtvIndex = findViewById(R.id.tvIndex);
		
		mShadowLeft = findViewById(R.id.shadowLeft);
	}
	
	private void initMenuBar() {
		mQuickActionMenu = new QuickAction(getContext(), 1);
		
		ArrayList<String> arrayList=new ArrayList<String>();
		arrayList.add(getResources().getString(R.string.menu_search));
		arrayList.add(getResources().getString(R.string.menu_invite));
		
		WHMenuListView listView = new WHMenuListView(getContext());
    	listView.setList(arrayList);
		// Both popups use the same fixed layout-parameter values passed to WHMenuListView.
		listView.setLayoutParams(126, 50);

		mQuickActionMenu.setMainView(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    public void onItemClick(AdapterView<?> parent, View view, int actionId,
		            long id) {
		        // The dismiss is posted so it runs after this click has been handled, not during
		        // the list's own click dispatch.
		        post(new Runnable() {
		            @Override
		            public void run() {
		                mQuickActionMenu.dismiss();
		            }
		        });
		        switch (actionId) {
		            case ID_SEARCH:
		                Intent intent = new Intent(getContext(), WHSearchFriendActivity.class);
		                // Search always gets the full friend list, whatever filter is currently
		                // active.
		                intent.putParcelableArrayListExtra("friend_list", mFriends);
		                getContext().startActivity(intent);
		                break;
		            case ID_INVITE:
		                Intent intentInvite = new Intent(getContext(),WHSelectFriendActivity.class);
		                getContext().startActivity(intentInvite);
		                break; 
		            default:
		                break;
		        }
            }	
		});	

		mQuickActionMenu.setOnDismissListener(new QuickAction.OnDismissListener() {
			public void onDismiss() {
			    // Restores the icon and background that openActionMenu switched to their pressed
			    // look.
			    mivMenu.setImageResource(R.drawable.btn_more);
		        mivMenu.setBackgroundResource(R.drawable.btn_back);
			}
		});
	}
	
	private void initFriendMenuBar() {
		mQuickActionFriendsMenu = new QuickAction(getContext(), 1);
		
		ArrayList<String> arrayList=new ArrayList<String>();
		arrayList.add(getResources().getString(R.string.all_friends));
		arrayList.add(getResources().getString(R.string.weihu_friends));
		arrayList.add(getResources().getString(R.string.on_line_friends));
		
		WHMenuListView listView = new WHMenuListView(getContext());
    	listView.setList(arrayList);
		listView.setLayoutParams(126, 50);

		mQuickActionFriendsMenu.setMainView(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    public void onItemClick(AdapterView<?> parent, View view, int actionId,
		            long id) {
		        post(new Runnable() {
		            @Override
		            public void run() {
		                mQuickActionFriendsMenu.dismiss();
		            }
		        });
		        switch (actionId) {
                    case ID_ALL_FRIENDS:
                        mCurrentSelectFriendsMenuId = ID_ALL_FRIENDS;
                        mtvAllFriends.setText(R.string.all_friends);
                        // Each choice records the filter, updates the title text and refills the
                        // adapter. The filtered choices build new lists from mFriends.
                        mAdapter.updateData(mFriends);
                        break;
                    case ID_WEIHU_FRIENDS:
                        mCurrentSelectFriendsMenuId = ID_WEIHU_FRIENDS;
                        mtvAllFriends.setText(R.string.weihu_friends);
                        mWeihuFriends = getWeihuFriend(mFriends);
                        mAdapter.updateData(mWeihuFriends);
                        break;
                    case ID_ONLINE_FRIENDS:
                        mCurrentSelectFriendsMenuId = ID_ONLINE_FRIENDS;
                        mtvAllFriends.setText(R.string.on_line_friends);
                        mOnLineFriends = getOnLineFriend(mFriends);
                        mAdapter.updateData(mOnLineFriends);
                        break; 
                    default:
                        break;
                }
            }	
		});	
	}
	
	public void updateFriendList(ArrayList<WHFriend> friends) {
		// New data replaces mFriends and is then filtered by the current choice. A null list makes
		// the filters return null, which the adapter shows as zero rows.
		mFriends = friends;
		if (mCurrentSelectFriendsMenuId == ID_WEIHU_FRIENDS) {
		    mWeihuFriends = getWeihuFriend(mFriends);
		    mAdapter.updateData(mWeihuFriends);
		} else if (mCurrentSelectFriendsMenuId == ID_ONLINE_FRIENDS) {
		    mOnLineFriends = getOnLineFriend(mFriends);
		    mAdapter.updateData(mOnLineFriends);
		} else {
		    mAdapter.updateData(mFriends);
		}
	}
	
	/**
	 * Keeps only friends whose state equals ON_LINE, preserving order. Null input returns null.
	 */
	private ArrayList<WHFriend> getOnLineFriend(ArrayList<WHFriend> friends) {
	    if (friends != null) {
    	    ArrayList<WHFriend> onLineFriend = new ArrayList<WHFriend>();
    	    for (WHFriend friend : friends) {
                if (friend.state == Constants.ON_LINE) {
                    onLineFriend.add(friend);
                }
            }
    	    return onLineFriend;
	    }
	    return null;
	}
	
	/**
	 * Keeps every friend not in the UN_INSTALL state, so offline registered friends are included.
	 * Null input returns null.
	 */
	private ArrayList<WHFriend> getWeihuFriend(ArrayList<WHFriend> friends) {
	    if (friends != null) {
            ArrayList<WHFriend> weihuFriend = new ArrayList<WHFriend>();
            for (WHFriend friend : friends) {
                if (friend.state != Constants.UN_INSTALL) {
                    weihuFriend.add(friend);
                }
            }
            return weihuFriend;
        }
	    return null;
	}	
	
	public void openActionMenu() {
		// Shows the popup anchored to the menu icon and switches the icon to its pressed look
		// until onDismiss restores it.
		mQuickActionMenu.show(mivMenu);
		
		mivMenu.setImageResource(R.drawable.more_press);
		mivMenu.setBackgroundResource(R.drawable.title_pressed_bg);
		
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnFriendsMenu: 
				// The filter popup is anchored to the button that was tapped.
				mQuickActionFriendsMenu.show(v);
				break;
			case R.id.ivMenu: 
				openActionMenu(); 
				break;
		}
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Logger.d(TAG, "onScroll. firstVisibleItem="+firstVisibleItem);

		// Runs on every scroll callback. An index past the adapter's data shows "#".
		if(mtvIndex!=null)
			mtvIndex.setText(mAdapter.getItemAlpha(firstVisibleItem));
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Logger.d(TAG, "onScrollStateChanged. scrollState="+scrollState);
		switch (scrollState) {
			// The index label is shown for any non-idle state and hidden only once the list comes
			// to rest.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mtvIndex.setVisibility(View.INVISIBLE);
				break;

			default:
				mtvIndex.setVisibility(View.VISIBLE);
				break;
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logger.d(TAG, "onTouchEvent:"+event.getAction());
		
		// Only logs the event, then defers to the page's normal touch handling.
		return super.onTouchEvent(event);
	}
}
