/*
 * Holds one quoted post's time, id, text, two picture URLs and author name, and carries it through
 * a Parcel; writeToParcel writes the fields in the same order the private constructor reads them
 * back.
 */
package com.orange.weihu.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WHRetweeted implements Parcelable{
	public static final Parcelable.Creator<WHRetweeted> CREATOR = new Parcelable.Creator<WHRetweeted>() {
		@Override
		public WHRetweeted createFromParcel(Parcel in) {
			return new WHRetweeted(in);
		}

		@Override
		public WHRetweeted[] newArray(int size) {
			return new WHRetweeted[size];
		}
	};
	
	public long create_at;
	
	/**
	 * Starts at -1 so that WHWeibo.isRetweeted, which needs id > 0, treats a new empty instance as
	 * no retweet.
	 */
	public long id = -1;
	
	public String text;
	
	public String original_pic;
	
	public String thumbnail_pic;
	
	public String screen_name;
	
	

	private WHRetweeted(Parcel in) {
		super();
		this.create_at = in.readLong();
		this.id = in.readLong();
		this.text = in.readString();
		this.original_pic = in.readString();
		this.thumbnail_pic = in.readString();
		this.screen_name = in.readString();
	}

	public WHRetweeted() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.create_at);
		dest.writeLong(this.id);
		dest.writeString(this.text);
		dest.writeString(this.original_pic);
		dest.writeString(this.thumbnail_pic);
		dest.writeString(this.screen_name);
	}
}
