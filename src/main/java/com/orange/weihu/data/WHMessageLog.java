/*
 * Represents one chat message, written to the provider as ContentValues and passed between
 * components as a Parcelable. The Parcel constructor reads the fields in the exact order
 * writeToParcel writes them, with booleans as 1 or 0, so the two must change together.
 */
package com.orange.weihu.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class WHMessageLog implements Parcelable {
    public long uid = -1;
    public String message = "";
    public long time = -1;
    public boolean readed = false;
    private boolean isSend = false;

    public WHMessageLog() {

    }

    private WHMessageLog(Parcel p) {
        uid = p.readLong();
        message = p.readString();
        time = p.readLong();
        readed = p.readInt() == 1;
        isSend = p.readInt() == 1;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("message", message);
        values.put("time", time);
        values.put("readed", readed);
        values.put("isSend", isSend);
        return values;
    }

    /**
     * Marking a message as sent also marks it read, so setIsSend(true) turns readed true, while
     * setIsSend(false) leaves readed as it was.
     */
    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
        if (this.isSend) {
            this.readed = true;
        }
    }

    public boolean getIsSend() {
        return isSend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel desc, int flag) {
        desc.writeLong(uid);
        desc.writeString(message);
        desc.writeLong(time);
        desc.writeInt(readed ? 1 : 0);
        desc.writeInt(isSend ? 1 : 0);
    }

    public static final Parcelable.Creator<WHMessageLog> CREATOR = new Creator<WHMessageLog>() {

        @Override
        public WHMessageLog createFromParcel(Parcel source) {
            return new WHMessageLog(source);
        }

        @Override
        public WHMessageLog[] newArray(int size) {
            return new WHMessageLog[size];
        }
    };
}
