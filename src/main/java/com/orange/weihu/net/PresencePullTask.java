/*
 * Polls the presence service on each heartbeat and writes each friend's online state into the
 * friend store. startKeepAlive sets the interval and registers this object with the heartbeat
 * service. That service then calls sendHeartbeat, which refreshes the friend list, posts the
 * friends' ids to the status service, parses the XML reply and updates each friend row. The value
 * sendHeartbeat returns tells the service when to call next, and shutdown unregisters the same
 * instance.
 */
package com.orange.weihu.net;

import com.orange.weihu.activity.WHMainActivity;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class PresencePullTask implements HeartbeatService.Callback {
	private static final String TAG = "PresencePullTask";

	private NetworkHelper mNetworkHelper;
	private String mUserName;
	private PresenceParser mParser;
	/**
	 * Interval in milliseconds, set by startKeepAlive. It stays 0 until that method is called.
	 */
	private long mKeepAliveMillis;
	private boolean mSuspended;
	/**
	 * Scratch reference, reused for each of the three id lists in updatePresences.
	 */
	private ArrayList<String> mUids;
	
    public PresencePullTask(String userName) {
        mUserName = userName;
        mNetworkHelper = new NetworkHelper();
        mParser = new PresenceParser();
    }

	@Override
	public long sendHeartbeat() {
		// Under the Callback contract, returning 0 signals that no heartbeat was sent.
		if (mSuspended) {
			return 0;
        }
		// sendKeepAlive catches its own failures, so the same interval is returned whether or not
		// the request worked.
		sendKeepAlive();
		return mKeepAliveMillis;
	}
	
	private void sendKeepAlive(){
		ArrayList<WHFriend> fList = WHFriendDao.getFriendList(AndroidSystemService.getInstance().mContext);
		if( fList != null && !fList.isEmpty()){
    	 	Logger.d(TAG, "getFriendList size:" + fList.size());
    	 	
			// The home screen is told only while it runs; the heartbeat goes on without it.
			WHMainActivity home = WHMainActivity.instance;
			if (home != null) {
				home.notifyFriendsChanged(0);
			}

			AndroidSystemService.getInstance().updateFriendList();
		}
    	else{
    		Logger.d(TAG, "getFriendList is null");
    	}
        InputStream input = null;
    	Logger.d(TAG, "PresencePullTask sendKeepAlive sendKeepAlive sendKeepAlive. ");
        try {
        	// Names from the service's in-memory friend list become the jids parameter. If this
        	// list is null, getPresencesParams throws and the catch below logs it.
        	ArrayList<String> friendList = AndroidSystemService.getInstance().friendList;
            
            String url = UrlHelper.getServiceUrl(UrlHelper.SERVICE_STATUS);
			HashMap<String, String> params = UrlHelper.getPresencesParams(
					mUserName, friendList);
			HttpResponse response = mNetworkHelper.performPost(url, params);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Logger.d(TAG, "statusCode=" + statusCode);
			// Only a 200 reply with a body is parsed. Any other status is logged and ignored until
			// the next heartbeat.
			if (HttpStatus.SC_OK == statusCode) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					input = entity.getContent();
					Logger.d(TAG, "get xml from url=" + url + ", xml=" + input);
					updatePresences(mParser, input);
					// Releases the response content once the parser has read it.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
        	Logger.e(TAG, e);
		} finally {
			if (input != null) {
				try {
					input.close();
	 			} catch (IOException e) {
				}
			}
		}
	}

    /**
     * Lists are applied in the order unavailable, available, error, and each id is parsed as a
     * long. A non-numeric id throws NumberFormatException and stops the updates that follow it.
     */
    private void updatePresences(PresenceParser parser, InputStream input) throws Exception {
    	HashMap<String, ArrayList<String>> presences = parser.parse(input);
    	boolean hasGetData = false;
    	
    	mUids = presences.get(PresenceParser.TYPE_UNAVAILABLE);
    	if(mUids != null && !mUids.isEmpty()){
    		hasGetData = true;
    		Logger.d(TAG, "unavailable");
    	  	for (String s : mUids) {
    	  		Logger.i(TAG, s);
    	  		Logger.i(TAG, "UNAVAILABLE Long s = "+Long.parseLong(s));
    	  		WHFriendDao.updateFriendItem(AndroidSystemService.getInstance().mContext, Long.parseLong(s), PresenceParser.TYPE_UNAVAILABLE);
    		}
    	}
    	mUids = presences.get(PresenceParser.TYPE_AVAILABLE);
    	if(mUids != null && !mUids.isEmpty()){
    		hasGetData = true;
    		Logger.d(TAG, "available");
    		for (String s : mUids) {
  	  			Logger.i(TAG, "String s = "+s);
  	  			Logger.i(TAG, "AVAILABLE Long s = "+Long.parseLong(s));
    	  		WHFriendDao.updateFriendItem(AndroidSystemService.getInstance().mContext, Long.parseLong(s), PresenceParser.TYPE_AVAILABLE);
    		}
    	}
    	mUids = presences.get(PresenceParser.TYPE_UNREGISTER);
    	if(mUids != null && !mUids.isEmpty()){
    		hasGetData = true;
    		Logger.d(TAG, "error");
    	  	for (String s : mUids) {
    	  		Logger.i(TAG, "String s = "+s);
    	  		Logger.i(TAG, "UNREGISTER Long s = "+Long.parseLong(s));
    	  		WHFriendDao.updateFriendItem(AndroidSystemService.getInstance().mContext, Long.parseLong(s), PresenceParser.TYPE_UNREGISTER);
    		}
    	}
    	
    	// The home screen reloads its friends only when at least one list held ids and that screen
    	// is running.
    	if(hasGetData && WHMainActivity.instance != null){
	  		Logger.d(TAG, "initFiendsData = ");
	    	WHMainActivity.instance.initFriendsData(false,0);
	  	}
	}
    
    public void startKeepAlive(long keepAliveTimeSec) {
        // Seconds are turned into milliseconds, and 60 seconds is used when the value is zero or
        // negative: 30 gives 30000, while 0 or -5 gives 60000.
        mKeepAliveMillis = keepAliveTimeSec <= 0 ? 60 * 1000 : keepAliveTimeSec * 1000;
        if (mKeepAliveMillis < 0) {
        	Logger.i(TAG, "Negative keep alive time. Won't send keep-alive");
        }
        startHeartbeat();
    }
    
    private void startHeartbeat() {
    	Logger.d(TAG, "startHeartbeat()  ");
        // If no heartbeat service is available, nothing is scheduled and no heartbeat runs.
        HeartbeatService hService = SystemService.getDefault().getHeartbeatService();
        if (hService != null) {
            hService.startHeartbeat(this, mKeepAliveMillis);
        }
    }
    
    public void shutdown() {
    	Logger.d(TAG, "shutdownHeartbeat()  ");
        HeartbeatService hService = SystemService.getDefault().getHeartbeatService();
        if (hService != null) {
            hService.stopHeartbeat(this);
        }
	}
}
