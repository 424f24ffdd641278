/*
 * Parses JSON strings from the Weibo API into WHWeibo and WHFriend objects, and loads user info in
 * the background. getWeiboList and getFriendList unpack the top-level "statuses" or "users" array
 * and pass each element to getWeiboInfo or getFriends. getFriends also calls getWeiboInfo, with
 * isFriendDetail true, for a friend's embedded status. Each parser starts an ImageUtil download
 * for every picture URL it reads. GetUserInfoTask calls Weibo.getInstance().getUser on a worker
 * thread and reports to an OnWeiboCompleteListener: onComplete runs from onPostExecute, and
 * onError is posted through a Handler bound to the thread that built the task.
 */
package com.orange.weihu.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHRetweeted;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.util.DateUtils;
import com.orange.weihu.util.ImageUtil;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取数据
 * 
 * 
 */
public class WeiboImpl {

	private static final String TAG = "WeiboImpl";

	/**
	 * 获取微博列表共有方法
	 * 
	 */
	public static ArrayList<WHWeibo> getWeiboList(String result) {
			Logger.d(TAG, "GetWeiboListTask result:" + result);
			JSONArray jArray;
			// Stays null when the array is empty or the outer parse fails, so callers get null
			// rather than an empty list in both cases.
			ArrayList<WHWeibo> mListWeibo = null;
			try {
				jArray = new JSONObject(result).getJSONArray("statuses");
				int count = jArray.length();
				WHWeibo mWeibo;
				if (count > 0) {
					mListWeibo = new ArrayList<WHWeibo>();
					for (int i = 0; i < count; i++) {
						// A JSONException from any element jumps to the outer catch, so the list
						// returned holds only the statuses parsed before that element.
						mWeibo = getWeiboInfo(jArray.getJSONObject(i), false);
						if (mWeibo != null) {
							mListWeibo.add(mWeibo);
						} else {
							Logger.o(TAG, "get weibo from json is null,json:"
									+ result);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.e(TAG, "GetWeiboListTask JSONException:" + e.toString());
			}
			return mListWeibo;
		}

	/**
	 * text, created_at and id are required and throw JSONException when missing; isFriendDetail
	 * true skips thumbnail_pic for both the post and its retweet.
	 */
	public static WHWeibo getWeiboInfo(JSONObject jObject,boolean isFriendDetail) throws JSONException {
		WHWeibo mWeibo = new WHWeibo();
		mWeibo.content = jObject.getString("text");
		mWeibo.created_at = DateUtils.parseTime(jObject.getString("created_at"));
		mWeibo.id = jObject.getLong("id");
		// A post without original_pic throws here and the empty catch leaves both picture fields
		// unset; thumbnail_pic is then never read either.
		try {
			mWeibo.original_pic = jObject.getString("original_pic");
			ImageUtil.download(mWeibo.original_pic);
			if (!isFriendDetail) {
				mWeibo.thumbnail_pic = jObject.getString("thumbnail_pic");
				ImageUtil.download(mWeibo.thumbnail_pic);

			}
		} catch (Exception e) {

		}

		// Any failure in the retweet block is swallowed, and retweeted is attached only after
		// every field has been read, so a half-filled retweet is never kept.
		try {
			if (jObject.has("retweeted_status")) {
				JSONObject json_retweeted = jObject.getJSONObject("retweeted_status");
				WHRetweeted retweeted = new WHRetweeted();
				// The retweet date goes through DateUtils.formateDate, while the top-level
				// created_at goes through parseTime.
				retweeted.create_at = DateUtils.formateDate(json_retweeted.getString("created_at"));
				retweeted.id = json_retweeted.getLong("id");
				retweeted.text = json_retweeted.getString("text");
				try {
					retweeted.original_pic = json_retweeted.getString("original_pic");
					ImageUtil.download(retweeted.original_pic);
					if (!isFriendDetail) {
						retweeted.thumbnail_pic = json_retweeted.getString("thumbnail_pic");
						ImageUtil.download(retweeted.thumbnail_pic);
					}
				} catch (Exception e) {

				}
				retweeted.screen_name = json_retweeted.getJSONObject("user").getString("screen_name");
				mWeibo.retweeted = retweeted;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This block is outside any try, so a user object missing id, screen_name,
		// profile_image_url or verified makes the whole method throw.
		if (jObject.has("user")) {
			JSONObject juser = jObject.getJSONObject("user");
			mWeibo.uid = juser.getLong("id");
			mWeibo.screen_name = juser.getString("screen_name");
			mWeibo.profile_image_url = juser.getString("profile_image_url");
			mWeibo.verified = juser.getBoolean("verified");
			ImageUtil.download(mWeibo.profile_image_url);
		}

		return mWeibo;
	}

	/**
	 * 获取好友列表共有方法
	 * 
	 */

	public static ArrayList<WHFriend> getFriendList(String result) {
		Logger.d(TAG, "getFriendList result:" + result);
		JSONArray jArray;
		ArrayList<WHFriend> mListFriend = null;
		try {
			jArray = new JSONObject(result).getJSONArray("users");
			int count = jArray.length();
			if (count > 0) {
				mListFriend = new ArrayList<WHFriend>();
				for (int i = 0; i < count; i++) {
					// Unlike getWeiboList, each friend has its own catch, so one bad entry is
					// skipped and the rest are still parsed.
					try {
						mListFriend.add(getFriends(jArray.getJSONObject(i)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mListFriend;
	}

	/**
	 * Every listed field is required; the optional status is parsed with isFriendDetail true, so
	 * only its original picture is downloaded.
	 */
	private static WHFriend getFriends(JSONObject jObject) throws JSONException {
		WHFriend mFriend = new WHFriend();
		Logger.d(TAG, "getFriends jObject:" + (jObject != null ? jObject.toString() : ""));
		mFriend.uid = jObject.getLong("id");
		mFriend.setScreenName(jObject.getString("screen_name"));
		mFriend.location = jObject.getString("location");
		mFriend.description = jObject.getString("description");
		mFriend.profile_image_url = jObject.getString("profile_image_url");
		ImageUtil.download(mFriend.profile_image_url);
		mFriend.gender = jObject.getString("gender");
		mFriend.verified = jObject.getBoolean("verified");
		if (jObject.has("status")) {
			JSONObject jStatus = jObject.getJSONObject("status");
			mFriend.lastWeibo = getWeiboInfo(jStatus, true);
		}
		return mFriend;
	}
	
	public static class GetUserInfoTask extends
			AsyncTask<String, String, String[]> {
		OnWeiboCompleteListener mCompleteListener;

		private Context mContext;
		private Handler mHandler;

		public GetUserInfoTask(Context c,
				OnWeiboCompleteListener onCompleteListener) {
			mContext = c;
			mCompleteListener = onCompleteListener;
			mHandler = new Handler();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(String... params) {
			String[] ret = null;
			try {
				Logger.d(TAG, "GetUserInfoTask doInBackground");
				// params must hold at least two values, passed to getUser in order; only
				// WeiboException is caught here.
				String result = Weibo.getInstance().getUser(mContext, params[0],
						params[1]);
				ret = getUserInfo(result);
			} catch (final WeiboException e) {
				e.printStackTrace();
				Logger.e(TAG, "GetUserInfoTask WeiboException:" + e.toString());
				// The post runs onError on the thread that constructed the task, and ret stays
				// null, so onPostExecute skips onComplete.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCompleteListener.onError(e);
					}
				});

			}
			return ret;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// A null result means the request failed and onError has been posted instead.
			if (result != null) {
				mCompleteListener.onComplete(result);
			}
		}

		/**
		 * Returns screen_name, profile_image_url and verified as "true" or "false". On a parse
		 * failure the array is still returned, with null from the failing field on, so onComplete
		 * is still called. For example, a missing verified leaves ret[2] null.
		 */
		private static String[] getUserInfo(String result) {
			String[] ret = new String[3];
			try {
				JSONObject jResult = new JSONObject(result);
				ret[0] = jResult.getString("screen_name");
				ret[1] = jResult.getString("profile_image_url");
				ret[2] = String.valueOf(jResult.getBoolean("verified"));
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG, "GetUserInfoTask JSONException:" + e.toString());
			}
			return ret;
		}
	}

	/**
	 * onComplete and onError must be implemented; onPageComplete is an optional no-op hook.
	 */
	public static abstract class OnWeiboCompleteListener {
		public abstract void onComplete(Object result);

		/**
		 * onPageComplete - Callback for completion of a single page's load
		 */
		public void onPageComplete(Object result, int page) {

		}

		public abstract void onError(WeiboException e);
	}

}
