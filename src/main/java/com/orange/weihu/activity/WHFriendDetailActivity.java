/*
 * Shows one friend's profile screen and lets the user call, message or invite that friend. The
 * friend comes from a parcelable extra, or else is looked up by uid through WHFriendDao. The
 * avatar comes from the bitmap cache that WHMainActivity holds, or is loaded in the background and
 * then added to that cache. Whether the friend is registered, and then whether they are online,
 * decides which action buttons, status icon and status text are shown. onClick reads the same
 * mWhichFriend field that onCreate resolved, so it depends on that lookup having found a friend.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.util.ImageAsyncLoader;
import com.orange.weihu.util.PreferenceManagerUtil;

import java.util.ArrayList;

public class WHFriendDetailActivity extends UMengActivity implements View.OnClickListener {
    private static final String TAG = "WHFriendDetailActivity";
    /**
     * Intent extra keys. A WHFriend passed under FRIEND_OBJECT wins, and FRIEND_UID is only read
     * when that extra is absent.
     */
    public static final String FRIEND_OBJECT = "FRIEND_OBJECT";
    public static final String FRIEND_UID = "FRIEND_UID";

	private Button mMessage;
	private Button mCall;
	private Button mInvite;
	/**
	 * Holds the most recent intent built in onClick and is replaced on each button press.
	 */
	private Intent mIntent;
    private WHFriend mWhichFriend;
    private View mllInvite;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_friend_detail);
		// Declared final because the async image callback below captures it.
		final ImageView icon = findViewById(R.id.icon);
        TextView name = findViewById(R.id.friend_name);
        ImageView onlineIcon = findViewById(R.id.friend_online_icon);
        View valid = findViewById(R.id.valid);
        ImageView gender = findViewById(R.id.friend_gender);
        TextView onlineStatus = findViewById(R.id.friend_online_status);
        TextView tvLocation = findViewById(R.id.address_text);
        TextView tvDescription = findViewById(R.id.tvDescription);
        WHWeiboDetailPanel weiboDetailPanel = findViewById(R.id.weiboDetailPanel);
  
        mMessage = findViewById(R.id.message);
    	mMessage.setOnClickListener(this);
        mCall = findViewById(R.id.call);
        mCall.setOnClickListener(this);
        mInvite = findViewById(R.id.invite);
        mInvite.setOnClickListener(this);
        mllInvite = findViewById(R.id.llInvite);

		mWhichFriend = getIntent().getParcelableExtra(FRIEND_OBJECT);
		if (mWhichFriend == null) {
		    // -1 is the "no uid given" sentinel, so with neither extra present the friend stays
		    // null and every field below keeps its layout default.
		    long uid = getIntent().getLongExtra(FRIEND_UID, -1);
		    if (uid != -1) {
		        mWhichFriend = WHFriendDao.getFriend(this, uid);
		    }
		}
        if (mWhichFriend != null) {
            if (mWhichFriend.profile_image_url != null) {
                // A cache hit shows the bitmap at once with no load.
                final Bitmap result = WHMainActivity.getBitmapFromCache(mWhichFriend.profile_image_url);
                if (result != null) {
                    icon.setImageBitmap(result);
                } else {
                    // On a miss the image is fetched in the background. A null result falls back
                    // to the default photo, and a real bitmap is stored back in the shared cache
                    // so the next screen showing this URL finds it.
                    ImageAsyncLoader loader = new ImageAsyncLoader(WHFriendDetailActivity.this, new ImageAsyncLoader.OnImageLoadedCallback() {
                        @Override
                        public void onImageLoaded(Bitmap result) {
                            if (result == null) {
                                icon.setImageResource(R.drawable.photo_default);
                            } else {
                                icon.setImageBitmap(result);
                                WHMainActivity.put(mWhichFriend.profile_image_url, result);
                            }
                        }
                    }, false);
                    loader.execute(mWhichFriend.profile_image_url);
                }
            } else {
                icon.setImageResource(R.drawable.photo_default);
            }
            
            // Any gender other than exactly "m", including null, shows the women icon.
            if ("m".equals(mWhichFriend.gender)) {
                gender.setImageResource(R.drawable.sex_pic_man);
            } else {
                gender.setImageResource(R.drawable.sex_pic_women);
            }
  
            name.setText(mWhichFriend.getScreenName());
            
            Logger.d(TAG, "mWhichFriend.state = " + mWhichFriend.state);
            
            if (mWhichFriend.verified) {
                valid.setVisibility(View.VISIBLE);
            } else {
                valid.setVisibility(View.GONE);
            }
            
            // state 0: not registered, 2: online, otherwise offline
            if (mWhichFriend.state != Constants.UN_INSTALL) {
                // Registered friends get message and call buttons in place of the invite row.
                mMessage.setVisibility(View.VISIBLE);
                mCall.setVisibility(View.VISIBLE);
                mllInvite.setVisibility(View.GONE);
                onlineIcon.setVisibility(View.VISIBLE);
                if (mWhichFriend.state == Constants.ON_LINE) {
                    onlineIcon.setImageResource(R.drawable.weihu_online);
                    onlineStatus.setText(R.string.weihu_status_online);
                } else {
                    onlineIcon.setImageResource(R.drawable.weihu_outline);
                    onlineStatus.setText(R.string.weihu_status_outline);
                    // Offline friends can still be messaged, but calling is disabled.
                    mCall.setEnabled(false);
                }
            } else {
                onlineIcon.setVisibility(View.GONE);
                mMessage.setVisibility(View.GONE);
                mCall.setVisibility(View.GONE);
                mllInvite.setVisibility(View.VISIBLE);
                onlineStatus.setText(R.string.weihu_status_unregistered);
            }
            
            tvLocation.setText(mWhichFriend.location);
            tvDescription.setText(mWhichFriend.description);
           
            
            // The friend's latest weibo is handed to the panel to render.
            weiboDetailPanel.setWeibo(mWhichFriend.lastWeibo);
        }
		
		findViewById(R.id.back).setOnClickListener(this);
	}

	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call: {
                // The calling screen gets the callee's uid as a long under "call_to_user", plus
                // the screen name and avatar URL.
                mIntent = new Intent(this, WHCallingActivity.class);
                Bundle bundle = new Bundle();
	            bundle.putLong("call_to_user", mWhichFriend.uid);
	    		bundle.putString(Constants.WH_BECALLED_NAME, mWhichFriend.getScreenName());
	    		bundle.putString(Constants.WH_FRIEND_URL, mWhichFriend.profile_image_url);
	            mIntent.putExtras(bundle);
	            startActivity(mIntent);
                break;
            }
            case R.id.message: {
                // The message log screen is keyed by user_name and user_id, and the avatar URL is
                // passed along for display.
                mIntent = new Intent(this, WHMessageLogsActivity.class);
                mIntent.putExtra("user_name", mWhichFriend.getScreenName());
                mIntent.putExtra("user_id", mWhichFriend.uid);
                mIntent.putExtra(Constants.WH_FRIEND_URL, mWhichFriend.profile_image_url);
                startActivity(mIntent);
			
                break; 
            }
            case R.id.invite: {
                // The invite text is built as "@" + screen name + a trailing space. For screen
                // name "Tom" that is "@Tom ". If it equals the last stored invite, a toast is
                // shown and the break skips opening the invite screen.
                String nickName = "@" + mWhichFriend.getScreenName() + " ";
                String lastInviteFriends = PreferenceManagerUtil.getLastInviteFriends(getApplicationContext());
                if (nickName.equals(lastInviteFriends)) {
                    Toast.makeText(getApplicationContext(), R.string.invite_same_fiends_hint, Toast.LENGTH_SHORT).show();
                    break;
                }
                
                mIntent = new Intent(this, WHWeiboInviteActivity.class);
                // The invite screen expects a list, so the single friend is wrapped in a
                // one-element ArrayList.
                ArrayList<WHFriend> friends = new ArrayList<WHFriend>();
                friends.add(mWhichFriend);
                mIntent.putExtra("invite_who", friends);
                startActivity(mIntent);
                
                break;
            }
			case R.id.back:
			    finish();
			    break;
			default:
				;
		}
	}
	

}
