/*
 * Parcelable summary of one contact's call history: identity and display fields, the last call's
 * time, duration and type, and a call count. The Parcel constructor, writeToParcel and CREATOR
 * together let instances pass between Android components, and fullSpellName from WeiHuData travels
 * with them.
 */
package com.orange.weihu.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WHCallGroup extends WeiHuData implements Parcelable
{
	public long uid = -1;
	public String screen_name = "";
	public String profile_image_url = "";
	public long lastCallTime;
	public long lastCallDuration;
	public int lastCallType;
	public boolean verified = false;
	public int calllogCount;
	public int state = 0;
	public long starttime = -1;
	
	public WHCallGroup()
	{
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
	 * other misaligns every value that follows.
	 */
	public WHCallGroup(Parcel parcel)
	{
		uid = parcel.readLong();
		screen_name = parcel.readString();
		this.fullSpellName = parcel.readString();
		profile_image_url = parcel.readString();
		
		state = parcel.readInt();
		// Booleans travel as ints: 1 is true and any other value is false.
		verified = parcel.readInt()==1;
		lastCallType = parcel.readInt();
		calllogCount = parcel.readInt();
		lastCallTime = parcel.readLong();
		lastCallDuration = parcel.readLong();
		starttime = parcel.readLong();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeLong(uid);
		parcel.writeString(screen_name);
		parcel.writeString(this.fullSpellName);
		parcel.writeString(profile_image_url);
		
		parcel.writeInt(state);
		parcel.writeInt(verified? 1:0);
		parcel.writeInt(lastCallType);
		parcel.writeInt(calllogCount);
		parcel.writeLong(lastCallTime);
		parcel.writeLong(lastCallDuration);
		parcel.writeLong(starttime);
	}
	
	 /**
	  * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	  */
	 public static final Parcelable.Creator<WHCallGroup> CREATOR = new Creator<WHCallGroup>()
	 {
	    public WHCallGroup createFromParcel(Parcel parcel)
	    {
	        return new WHCallGroup(parcel);
	    }
	    
	    public WHCallGroup[] newArray(int size)
	    {
	        return new WHCallGroup[size];
	    }
	 };
}
