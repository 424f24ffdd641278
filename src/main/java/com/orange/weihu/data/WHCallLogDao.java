/*
 * Static helpers that read, insert and delete call-log rows through the content resolver at
 * WHProvider.URI_CALL_LOG. Failures are logged and turned into fixed results: an empty list, -1 or
 * false.
 */
package com.orange.weihu.data;

import android.content.Context;
import android.database.Cursor;

import com.orange.weihu.common.Logger;

import java.util.ArrayList;

public class WHCallLogDao
{
	private static final String TAG = "WHCallLogDao";
	
	public static ArrayList<WHCallLog> queryWHCallLogs(Context context, long uid, String orderBy)
	{
		ArrayList<WHCallLog> calllogList = null;
		Cursor c = null;
		try
		{
			// A null projection returns every column, which changeCursorToCallLog needs. orderBy
			// is passed through unchanged.
			c = context.getContentResolver().query(WHProvider.URI_CALL_LOG, null, "uid = " + uid, null, orderBy);
			// moveToFirst is false on an empty result, so the list stays null until the fallback
			// below.
			if (c != null && c.moveToFirst()) 
			{
				calllogList = new ArrayList<WHCallLog>();
				do {
					calllogList.add(WHCallLogDao.changeCursorToCallLog(c));
				} while (c.moveToNext());
				
			}		
		}
		catch (Exception e)
		{
			Logger.e(TAG, e);
		}
		finally 
		{
			try
			{
				if (c != null)
					c.close();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Callers therefore always get a list, which is empty when there are no rows or on error.
		if (calllogList == null)
		{
			calllogList = new ArrayList<WHCallLog>();
		}
		
		return calllogList;
	}
	
	public static int deletAllWHCallLogs(Context context)
	{
		// -1 tells a failed delete apart from one that removed 0 rows.
		int deletloges = -1;
		try
		{
			deletloges = context.getContentResolver().delete(WHProvider.URI_CALL_LOG, null, null);
		}
		catch (Exception e)
		{
			Logger.e(TAG, e);
		}
		return deletloges;
	}
	
	public static boolean insertWHCallLog(Context context, WHCallLog calllog)
	{
		boolean ret = false;
		try
		{
			context.getContentResolver().insert(WHProvider.URI_CALL_LOG, calllog.getContentValues());
			// Success means only that no exception was thrown; the returned Uri is not checked.
			ret = true;
		}
		catch (Exception e)
		{
			Logger.e(TAG, e);
		}
		return ret;
	}
	
	public static WHCallLog changeCursorToCallLog(Cursor c)
	{
		WHCallLog call = new WHCallLog();
		call.uid = c.getLong(c.getColumnIndex("uid"));
		call.status = c.getInt(c.getColumnIndex("status"));
		call.starttime = c.getLong(c.getColumnIndex("starttime"));
		call.duration = c.getLong(c.getColumnIndex("duration"));
		// SQLite keeps booleans as integers, so any nonzero value reads as missed.
		call.missed = c.getInt(c.getColumnIndex("missed")) != 0;
		return call;
	}
}
