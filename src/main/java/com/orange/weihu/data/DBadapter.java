/*
 * Creates and migrates the app's SQLite database of message logs, call logs, weibos and friends.
 * onCreate builds all four tables and an index in one transaction. onUpgrade patches the schema
 * one step at a time where it has a step, and otherwise drops the tables and calls onCreate to
 * start empty.
 */
package com.orange.weihu.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.orange.weihu.common.Logger;
import com.orange.weihu.util.CommonUtil;

public class DBadapter extends SQLiteOpenHelper
{
	private static final String TAG = "DBadapter";

	private static final String DATABASE_NAME = "weihu";
	/**
	 * Raising this calls onUpgrade. From version 4 or 5 the steps 4→5 and 5→6 run in turn and keep
	 * the data; an upgrade from any older version drops every table.
	 */
	private static final int DATABASE_VERSION = 6;

	private static String CREATE_TABLE_MESSAGE_LOG = "create table wh_message_logs (_id integer primary key autoincrement, uid integer,message text, time integer,readed boolean,isSend boolean);";
	
	private static String CREATE_TABLE_CALL_LOG = "create table wh_call_logs (_id integer primary key autoincrement, uid integer,status integer, starttime integer,duration integer,missed boolean);";

	/**
	 * New installs get the readed column here, matching databases that reached version 6 through
	 * the ALTER TABLE step.
	 */
	private static final String CREATE_TABLE_WEIBOS = "create table wh_weibos (_id integer primary key autoincrement,id integer,content text,created_at integer,original_pic text,thumbnail_pic text,uid integer, screen_name text, profile_image_url text,verified integer,r_create_at integer,r_id integer default -1,r_text text,r_original_pic text,r_thumbnail_pic text,r_screen_name text,readed bool);";
	
	/**
	 * Indexes the weibo's own id column, not the _id row key, for lookups by that id.
	 */
	private static final String CREATE_TABLE_WEIBOS_INDEX = "CREATE INDEX WEIBOS_ID_INDEX ON wh_weibos(id);";
	
	/**
	 * Friend rows carry a flattened copy of the friend's latest weibo and its retweet, under the
	 * same column names that WHFriend.getContentValues writes.
	 */
	private static final String CREATE_TABLE_FRIENDS = "create table wh_friends (_id integer primary key autoincrement,uid integer,state integer, screen_name text,location text,description text,profile_image_url text,gender text,isOld boolean,verified integer ,content text,created_at integer,original_pic text,r_create_at integer,r_id integer default -1,r_text text,r_original_pic text,r_screen_name text);";

	private Context mContext;

	public DBadapter(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls
		// back every table, so no partial schema is left.
		db.beginTransaction();
		try
		{
			db.execSQL(CREATE_TABLE_MESSAGE_LOG);
			db.execSQL(CREATE_TABLE_CALL_LOG);
			db.execSQL(CREATE_TABLE_WEIBOS);
			db.execSQL(CREATE_TABLE_WEIBOS_INDEX);
			db.execSQL(CREATE_TABLE_FRIENDS);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Logger.e(TAG, e);
		}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{	
		// Each step brings the schema one version up, so an upgrade from 4 to 6 runs both steps.
		if (oldVersion == 4 && newVersion >= 5) {
			// re-insert the helper friend into DB
			String uidStr = "uid=11111";
			// Deleting first keeps the insert below from adding a duplicate row for the same uid.
			db.delete("wh_friends", uidStr, null);
			db.insert("wh_friends", null, CommonUtil.createHelperWHFriend(mContext).getContentValues());
			// Advancing oldVersion lets the next check chain straight into the 5 to 6 step.
			oldVersion = 5;
		}
		// After the 4 to 5 step alone, oldVersion equals newVersion, so neither this step nor the
		// drop branch below runs.
		if (oldVersion == 5 && newVersion >= 6) {
			// add a column for readed
			db.execSQL("ALTER TABLE wh_weibos ADD COLUMN readed BOOL");
		} else if (oldVersion != newVersion) {
			try
			{
				db.execSQL("DROP TABLE IF EXISTS wh_message_logs");
				db.execSQL("DROP TABLE IF EXISTS wh_call_logs");
				db.execSQL("DROP TABLE IF EXISTS wh_weibos");
				db.execSQL("DROP TABLE IF EXISTS wh_friends");
				onCreate(db);
			}
			catch (SQLException e)
			{
				Logger.e(TAG, e);
			}
		} 
	}
}
