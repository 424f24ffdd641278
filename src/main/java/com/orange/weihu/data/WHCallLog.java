/*
 * Holds one call record and flattens it into ContentValues keyed by the wh_call_logs column names,
 * for insertion through the content provider.
 */
package com.orange.weihu.data;

import android.content.ContentValues;

public class WHCallLog
{
	public long uid = -1;
	public int status = -1;
	public long starttime = -1;
	public long duration = -1;
	public boolean missed = false;
	
	public ContentValues getContentValues()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("uid", uid);
		initialValues.put("status", status);
		initialValues.put("starttime", starttime);
		initialValues.put("duration", duration);
		initialValues.put("missed", missed);
		return initialValues;
	}
}
