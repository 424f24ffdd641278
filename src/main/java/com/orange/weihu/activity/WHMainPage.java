/*
 * Builds the main slipping page: a snapshot grid fed by a cursor adapter, the user's name,
 * verified badge and avatar, an online indicator, and a popup menu of five entries. Button clicks
 * start the quick-call screen, toggle the left or right side page through the container, or show
 * the menu. Menu picks start the record, about and setting screens or log out. The grid stays
 * empty until refresh() supplies a cursor, and the avatar and online icon change only through
 * updateUserInfo and updateOnLineView.
 */
package com.orange.weihu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Logger;
import com.orange.weihu.component.QuickAction;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.service.WHKeepAliveService;
import com.orange.weihu.util.AlertDialogManager;
import com.orange.weihu.util.ImageAsyncLoader;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.weibo.net.Utility;

import java.util.ArrayList;

/**主页
 *@description 主页面：主页上对应的view
 */
public class WHMainPage extends WHSlippingPage implements View.OnClickListener {
	
	private static final String TAG = "WHMainPage";
    /**
     * These ids must equal the positions of the strings added in initMenuBar, because onItemClick
     * switches on the clicked position; reordering the list means renumbering them.
     */
    private static final int ID_CALL_LOG = 0;
    private static final int ID_MSG_LOG = 1;
    private static final int ID_LOGOUT = 2;
    private static final int ID_ABOUT = 3;
    private static final int ID_SETTING = 4;
    
    
    public static final int SHOW_PROMPT_INSTALL_WEIHU_DIALOG = 0;
    
    private Activity mContext;
	private ImageView mOnLineView;
	private Button mbtnCallFriends;
	private ImageView mivMenu;
	private QuickAction mMenuBar;
	
	private ImageView mValidImage;

    
	private ImageView mivHeadIcon;
	private TextView mtvScreenName;
	
	private WHSnapshotCursorAdapter mAdapter;
	
	
	public WHMainPage(Activity activity) {
		super(activity, R.layout.page_main);
		
		mContext = activity;
		
		GridView snapshots = findViewById(R.id.gvSnapShots);
		// The adapter starts with a null cursor and is handed this page; refresh() swaps in the
		// real snapshot cursor.
		mAdapter = new WHSnapshotCursorAdapter(mContext, null, this);
		snapshots.setAdapter(mAdapter);
		
		mivHeadIcon = findViewById(R.id.icon);
		mtvScreenName = findViewById(R.id.tvScreenName);
		
		mOnLineView = findViewById(R.id.online_head);
		// Shows the offline icon until updateOnLineView is told the login succeeded.
		mOnLineView.setImageResource(R.drawable.weihu_outline);
        
		mbtnCallFriends = findViewById(R.id.btnCallFriends);
        mbtnCallFriends.setOnClickListener(this);
        
        mivMenu = findViewById(R.id.ivMenu);
        mivMenu.setOnClickListener(this);
        
        findViewById(R.id.btnFriend).setOnClickListener(this);
        findViewById(R.id.btnWeibo).setOnClickListener(this);
        mValidImage = findViewById(R.id.ivVerified);
        initMenuBar();
	}
	
	private void initMenuBar(){
		mMenuBar = new QuickAction(getContext(), 1);
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(getResources().getString(R.string.call_recoder_title));
        arrayList.add(getResources().getString(R.string.message_notes_title));
        arrayList.add(getResources().getString(R.string.quit));
        arrayList.add(getResources().getString(R.string.about));
        arrayList.add(getResources().getString(R.string.setting));
        
        // The list must be filled by setList before setLayoutParams, because the height is
        // computed from getCount().
        final WHMenuListView listView = new WHMenuListView(mContext);
        listView.setList(arrayList);
        // Requests 126 wide and 50 per item, scaled by density; with the five entries at density
        // 1.5 this gives 189 by 382 pixels.
        listView.setLayoutParams(126,50);
        mMenuBar.setMainView(listView);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int actionId, long id) {
				
				// The popup is closed through post, so the dismissal runs after the current click
				// dispatch returns.
				post(new Runnable() {
                    public void run() {
                            mMenuBar.dismiss();
                    }
            });
			
            switch (actionId) {
            case ID_CALL_LOG:
            	Intent intent_calllog = new Intent(getContext(), WHCallRecordGroupActivity.class);
            	getContext().startActivity(intent_calllog);
                break;

            case ID_MSG_LOG:
            	Intent intent_msglog = new Intent(getContext(), WHMessageRecordGroupActivity.class);
            	getContext().startActivity(intent_msglog);
                break;

            // Logging out resets the stored account preferences, stops the keep-alive service and
            // clears cookies before finishing the host activity, with no confirmation step.
            case ID_LOGOUT:
            	PreferenceManagerUtil.clearWeiboInfo(mContext);
            	PreferenceManagerUtil.savePreUserId(mContext, null);
            	PreferenceManagerUtil.setHasBeanInseartHelperToDB(mContext, false);
            	WHKeepAliveService.stop(mContext);
            	Utility.clearCookies(mContext);
            	mContext.finish();
                break;

            case ID_ABOUT:
            	Intent intent_about = new Intent(getContext(), WHAboutActivity.class);
            	getContext().startActivity(intent_about);
                break;

            case ID_SETTING:
            	Intent intent_setting = new Intent(getContext(), WHSettingActivity.class);
            	getContext().startActivity(intent_setting);
                break;
            }
          }
        });

        // Restores the normal icon and background that openActionMenu swapped to the pressed look.
        mMenuBar.setOnDismissListener(new QuickAction.OnDismissListener() {          
			public void onDismiss() {
				mivMenu.setImageResource(R.drawable.btn_more);
				mivMenu.setBackgroundResource(R.drawable.btn_back);
			}
        });

	}
	
    
    /**
     * Any avatar load still stored in the icon's tag is cancelled before a new one starts, and the
     * new loader is stored back in the tag for the next call.
     */
    public void updateUserInfo(String userName, String profileUrl, boolean verified){
    	mtvScreenName.setText(userName);
    	if(verified)
    		mValidImage.setVisibility(View.VISIBLE);
    	else
    		mValidImage.setVisibility(View.INVISIBLE);
    	
		ImageAsyncLoader loader = (ImageAsyncLoader)mivHeadIcon.getTag();
		if(loader != null) {
			loader.cancel(true);
		}
		
		loader = new ImageAsyncLoader(getContext(), new ImageAsyncLoader.OnImageLoadedCallback() {
			
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				// A null bitmap falls back to the default photo.
				if (bitmap == null) {
					mivHeadIcon.setImageResource(R.drawable.photo_default);
				} else {
					mivHeadIcon.setImageBitmap(bitmap);
				}
				
			}
		}, false);
		
		loader.execute(profileUrl);
		mivHeadIcon.setTag(loader);
    }
    
    public void refresh() {
    	mAdapter.changeCursor(WHFriendDao.getSnapshotCursor(getContext()));
    }
	
	
	 /**
	  * Shows the popup anchored to the menu icon and switches the icon to its pressed look until
	  * the dismiss listener restores it.
	  */
	 public void openActionMenu(){
		mMenuBar.show(mivMenu);
		mivMenu.setImageResource(R.drawable.more_press);
		mivMenu.setBackgroundResource(R.drawable.title_pressed_bg);
	 }
	
	/**
	 * Expects a non-null value, since the Boolean is unboxed by the if.
	 */
	public void updateOnLineView (Boolean isLoginSuccess){
		if(isLoginSuccess){
			mOnLineView.setImageResource(R.drawable.weihu_online);
		}
		else{
			mOnLineView.setImageResource(R.drawable.weihu_outline);
		}
	 }
	
	
	 @Override
	 public void onClick(View v) {
		 switch (v.getId()) {
		 case R.id.ivMenu:
			 openActionMenu();
			 break;
			 
		 case R.id.btnWeibo:
			 // Each side button toggles: if its page is not open, it opens the slipping view
			 // toward that handle and switches the side views to it; otherwise it closes the open
			 // view.
			 if(!getContainer().isWeiboPageOpen()) {
				 getContainer().openSlippingView(WHSlippingPageContainer.HANDLE_LEFT);
				 getContainer().switchLeftAndRightView(WHSlippingPageContainer.HANDLE_LEFT);
			 } else {
				 getContainer().closeSlippingView();
			 } 
			break;
		
		 case R.id.btnFriend:
			 if(!getContainer().isFriendPageOpen()) {
				 getContainer().openSlippingView(WHSlippingPageContainer.HANDLE_RIGHT);
				 getContainer().switchLeftAndRightView(WHSlippingPageContainer.HANDLE_RIGHT);
			 } else {
				 getContainer().closeSlippingView();
			 }
			break;
		 
		 case R.id.btnCallFriends:
			 Intent intent = new Intent(getContext(), WHQuickCallActivity.class);
			 getContext().startActivity(intent);
			 break;
			 
		 default:
		 }
	}
	 
	 
	/**
	 * Only SHOW_PROMPT_INSTALL_WEIHU_DIALOG is handled; args must carry a WHFriend under
	 * "invite_who", which is read without a null check. The message fills prompt_message with the
	 * friend's screen name and a gender word, male when gender is "m" and female for anything
	 * else. The dialog's button starts the invite screen with a one-element friend list under the
	 * same key.
	 */
	protected void showDialog(int id, final Bundle args) {
		switch (id) {
		case SHOW_PROMPT_INSTALL_WEIHU_DIALOG: {
			final WHFriend friend = args.getParcelable("invite_who");
			Logger.d(TAG, "snapshot.friend main page:" + friend.getScreenName() + " uid:" + friend.uid);
			AlertDialogManager.createPromptInstallDialog(getContext(), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(getContext(), WHWeiboInviteActivity.class);
					ArrayList<WHFriend> friends = new ArrayList<WHFriend>();
					friends.add(friend);
					mIntent.putExtra("invite_who", friends);
					mContext.startActivity(mIntent);
				}
			}, String.format(mContext.getString(R.string.prompt_message), friend.getScreenName(),
					getContext().getString("m".equals(friend.gender) ? R.string.male : R.string.female)))
					.show();
		}
			break;

		default:
			break;
		}
	}
}
