/*
 * Friend record that travels between components as a Parcelable and is stored in wh_friends
 * through getContentValues. The screen name can only be set through setScreenName, which also
 * derives fullSpellName with StringUtil so the two stay in step. The latest weibo rides along in
 * the Parcel as a nested Parcelable and is flattened into the row's content and r_* columns.
 */
package com.orange.weihu.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.orange.weihu.util.StringUtil;

public class WHFriend extends WeiHuData implements Parcelable
{
	public long uid;
	private String screen_name;
	public String location;
	public String description;
	public String profile_image_url;
	public String gender;
	public int state = 0;
	public boolean isOld = true;
	public boolean verified = false;
	public WHWeibo lastWeibo;
	
	public WHFriend()
	{
		
	}
	
	/**
	 * Used only by CREATOR. Reads fields in exactly the order writeToParcel writes them.
	 */
	private WHFriend(Parcel in)
	{
		this.screen_name = in.readString();
		this.state = in.readInt();
		this.fullSpellName = in.readString();
		this.uid = in.readLong();
		this.location = in.readString();
		this.description = in.readString();
		this.profile_image_url = in.readString();
		this.gender = in.readString();
		this.isOld = in.readInt() == 1;
		this.verified = in.readInt() == 1;
		// This class's own class loader resolves the nested WHWeibo. A null written by
		// writeToParcel reads back as null.
		this.lastWeibo = in.readParcelable(this.getClass().getClassLoader());
	}
	
	public void setScreenName(String screenName)
	{
		this.screen_name = screenName;
		// Recomputed on each set so the two fields change together.
		this.fullSpellName = StringUtil.getFullSpellOfString(screenName);
	}
	
	public String getFullSpellName()
	{
		return this.fullSpellName;
	}
	
	public String getScreenName()
	{
		return this.screen_name;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.screen_name);
		dest.writeInt(this.state);
		dest.writeString(this.fullSpellName);
		dest.writeLong(this.uid);
		dest.writeString(this.location);
		dest.writeString(this.description);
		dest.writeString(this.profile_image_url);
		dest.writeString(this.gender);
		dest.writeInt(isOld ? 1:0);
		dest.writeInt(verified ? 1:0);
		dest.writeParcelable(lastWeibo, flags);
	}
	
	 public static final Parcelable.Creator<WHFriend> CREATOR = new Parcelable.Creator<WHFriend>() 
	 {
	        public WHFriend createFromParcel(Parcel in) {
	            return new WHFriend(in);
	        }

	        public WHFriend[] newArray(int size) {
	            return new WHFriend[size];
	        }
	 };
	
	/**
	 * fullSpellName is not written, since wh_friends has no column for it.
	 */
	public ContentValues getContentValues()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("uid", uid);
		initialValues.put("state", state);
		initialValues.put("screen_name", screen_name);
		initialValues.put("location", location);
		initialValues.put("description", description);
		initialValues.put("profile_image_url", profile_image_url);
		initialValues.put("gender", gender);
		initialValues.put("isOld", isOld);
		initialValues.put("verified", verified);
		
		boolean hasWeibo = lastWeibo != null;
		// Retweet fields are read only when a weibo exists and reports itself retweeted, so a
		// missing weibo is never dereferenced.
		boolean isRetweeted = lastWeibo != null && lastWeibo.isRetweeted();
		
		// Without a weibo, these columns are stored as SQL NULL.
		initialValues.put("content", hasWeibo ? lastWeibo.content : null);
		initialValues.put("created_at", hasWeibo ? Long.valueOf(lastWeibo.created_at) : null);
		initialValues.put("original_pic", hasWeibo ? lastWeibo.original_pic : null);
		
		// retweeted message
		initialValues.put("r_create_at", Long.valueOf(isRetweeted ? lastWeibo.retweeted.create_at : -1L));
		// For a friend without a retweet, -1 is stored, which matches the column's default of -1.
		initialValues.put("r_id", Long.valueOf(isRetweeted ? lastWeibo.retweeted.id : -1L));
		initialValues.put("r_text", isRetweeted ? lastWeibo.retweeted.text : null);
		initialValues.put("r_original_pic", isRetweeted ? lastWeibo.retweeted.original_pic : null);
		initialValues.put("r_screen_name", isRetweeted ? lastWeibo.retweeted.screen_name : null);
		
		return initialValues;
	}
}
