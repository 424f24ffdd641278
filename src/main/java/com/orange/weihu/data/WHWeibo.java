/*
 * Carries one post, with an optional quoted WHRetweeted, as column values or through a Parcel.
 * getContentValues flattens it into named columns, adding r_ columns only for a real retweet.
 * writeToParcel and the Parcel constructor must keep the same field order, since reads follow
 * writes position by position.
 */
package com.orange.weihu.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class WHWeibo implements Parcelable{
	public long id;
	
	public String content;
	
	public long created_at;
	
	public long uid;
	
	public String screen_name;
	
	public String profile_image_url;
	
	public boolean verified;
	
	public String original_pic = null;
	
	public String thumbnail_pic = null;
	
	public boolean readed = false;
	
	/**
	 * False when retweeted is null or its id is not positive, e.g. a fresh WHRetweeted with id -1.
	 */
	public boolean isRetweeted() {
		return (retweeted!=null&&retweeted.id>0);
	}

	public WHRetweeted retweeted;

	public static final Parcelable.Creator<WHWeibo> CREATOR = new Parcelable.Creator<WHWeibo>() {
		@Override
		public WHWeibo createFromParcel(Parcel parcel) {
			return new WHWeibo(parcel);
		}

		@Override
		public WHWeibo[] newArray(int size) {
			return new WHWeibo[size];
		}
	};
	
	public WHWeibo(Parcel parcel) {
		this.id = parcel.readLong();
		this.content = parcel.readString();
		this.original_pic = parcel.readString();
		this.thumbnail_pic = parcel.readString();
		this.created_at = parcel.readLong();
		this.uid = parcel.readLong();
		this.screen_name = parcel.readString();
		this.profile_image_url = parcel.readString();
		this.verified = parcel.readInt() == 1 ? true:false;
		// The class loader lets readParcelable find WHRetweeted's CREATOR; a null retweet written
		// by writeToParcel is read back as null.
		this.retweeted = parcel.readParcelable(this.getClass().getClassLoader());
		this.readed =  parcel.readInt() == 1 ? true:false;
	}
	public WHWeibo(){
		super();
	}
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id",	id);
		values.put("content",content);
		values.put("created_at",created_at);
		values.put("original_pic",original_pic);
		values.put("thumbnail_pic",thumbnail_pic);
		values.put("uid",uid);
		values.put("screen_name",screen_name);
		values.put("profile_image_url",profile_image_url);
		values.put("verified",verified);
		// Without a retweet the r_ keys are left out, so an update with these values keeps the
		// stored r_ columns, and an insert leaves them at their column defaults.
		if(isRetweeted()){
			values.put("r_create_at", retweeted.create_at);
			values.put("r_id", retweeted.id);
			values.put("r_text", retweeted.text);
			values.put("r_original_pic", retweeted.original_pic);
			values.put("r_thumbnail_pic", retweeted.thumbnail_pic);
			values.put("r_screen_name", retweeted.screen_name);
		}
		values.put("readed", readed);
		return values;
	}
	
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(this.id);
		parcel.writeString(this.content);
		parcel.writeString(this.original_pic);
		parcel.writeString(this.thumbnail_pic);
		parcel.writeLong(this.created_at);
		parcel.writeLong(this.uid);
		parcel.writeString(this.screen_name);
		parcel.writeString(this.profile_image_url);
		parcel.writeInt(this.verified ? 1:0);
		parcel.writeParcelable(this.retweeted, flags);
		// readed is written after the retweet, matching the read order; swapping the two would
		// misread both.
		parcel.writeInt(this.readed ? 1:0);
	}
}
