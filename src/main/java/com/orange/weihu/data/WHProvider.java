/*
 * Serves four SQLite tables (friends, weibos, message logs, call logs) through content URIs, plus
 * five read-only views built from joins over them. query first asks getTable for a plain table;
 * when that gives null it switches on the UriMatcher code to build one of the views: a limited
 * weibo list, weibos with friend state, a per-friend call and message snapshot, friends ranked by
 * latest message, or one latest-message row per conversation. insert, delete and update resolve
 * their table only through getTable. Every call uses mDBHelper, which onCreate sets.
 */
package com.orange.weihu.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.orange.weihu.common.Logger;

public class WHProvider extends ContentProvider {
	public static final String AUTHORITY = "com.orange.weihu.provider";
	private static final int MATCH_FRIEND = 1;
	private static final int MATCH_WEIBO = 3;
	private static final int MATCH_MSG = 5;
	private static final int MATCH_CALL = 7;
	private static final int MATCH_WEIBO_LIMIT = 9;
	private static final int MATCH_QUERY_WEIBO_CURSOR = 11;
	private static final int MATCH_FRIEND_SNAPSHOT = 13;
	private static final int MATCH_FRIEND_RECENT_CALL = 15;
	private static final int MATCH_MSG_GROUPS = 17;
	/**
	 * Filled once in the static block and only read afterwards; query and getTable both match
	 * against it.
	 */
	private static final UriMatcher mUriMatcher;
	public static final Uri URI_FRIEND = Uri.parse("content://" + AUTHORITY +"/"+ "wh_friends");
	public static final Uri URI_WEIBO = Uri.parse("content://" + AUTHORITY + "/" + "wh_weibos");
	public static final Uri URI_MSG_LOG = Uri.parse("content://" + AUTHORITY + "/" + "wh_message_logs");
	public static final Uri URI_CALL_LOG = Uri.parse("content://" + AUTHORITY + "/" + "wh_call_logs");
	public static final Uri URI_WEIBO_LIMIT = Uri.parse("content://" + AUTHORITY + "/" + "wh_weibos"+"/limit");
	public static final Uri URI_QUERY_WEIBO_CURSOR = Uri.parse("content://" + AUTHORITY + "/" + "wh_weibos"+"/queryWeibosCursor");
	public static final Uri URI_FRIEND_SNAPSHOT = Uri.parse("content://" + AUTHORITY + "/" + "wh_friends"+"/snapshot");
	public static final Uri URI_FRIEND_RECENT_CALL = Uri.parse("content://" + AUTHORITY + "/" + "wh_friends"+"/recent_call");
	public static final Uri URI_MSG_LOG_GROUPS = Uri.parse("content://" + AUTHORITY + "/" + "wh_message_logs"+"/groups");
	static {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "wh_friends", MATCH_FRIEND);
		mUriMatcher.addURI(AUTHORITY, "wh_weibos", MATCH_WEIBO);
		mUriMatcher.addURI(AUTHORITY, "wh_message_logs", MATCH_MSG);
		mUriMatcher.addURI(AUTHORITY, "wh_call_logs", MATCH_CALL);
		// # matches only a run of digits, so wh_weibos/limit/abc matches nothing and query returns
		// null for it; the same holds for recent_call below.
		mUriMatcher.addURI(AUTHORITY, "wh_weibos"+"/limit/#", MATCH_WEIBO_LIMIT);
		mUriMatcher.addURI(AUTHORITY, "wh_weibos"+"/queryWeibosCursor", MATCH_QUERY_WEIBO_CURSOR);
		mUriMatcher.addURI(AUTHORITY, "wh_friends"+"/snapshot", MATCH_FRIEND_SNAPSHOT);
		mUriMatcher.addURI(AUTHORITY, "wh_friends"+"/recent_call/#", MATCH_FRIEND_RECENT_CALL);
		mUriMatcher.addURI(AUTHORITY, "wh_message_logs"+"/groups", MATCH_MSG_GROUPS);
	}
	private DBadapter mDBHelper;
	@Override
	public boolean onCreate() {
		mDBHelper = new DBadapter(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = null;
		String table = getTable(uri);
		if(!TextUtils.isEmpty(table)){
			cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}else{
			// Reached only for URIs getTable does not map; a URI matching no case leaves cursor
			// null, and that null is returned.
			switch(mUriMatcher.match(uri)){
			
			case MATCH_WEIBO_LIMIT:
				String limit = null;
				try {
					limit = uri.getPathSegments().get(2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.d("TAG", "limit:"+limit);
				// The caller's selection and sortOrder apply first, then at most limit rows are
				// returned.
				cursor = db.query("wh_weibos", projection, selection, selectionArgs,
						null, null, sortOrder,limit );
				break;
			case MATCH_QUERY_WEIBO_CURSOR:
				SQLiteQueryBuilder weiboBuilder = new SQLiteQueryBuilder();
				// The left join keeps every weibo even when no friend has its uid. Both tables
				// have a uid column, so a caller's selection must qualify shared columns with a.
				// or b.
				weiboBuilder.setTables("wh_weibos"+" a left join "+"wh_friends"+" b on a.uid=b.uid");
				// The caller's projection and sortOrder are ignored; rows come highest id first,
				// and state is -1 for weibos with no matching friend.
				cursor = weiboBuilder.query(db, new String[]{"a.*","(case when b.state is null then -1 else b.state end) state"}, selection, selectionArgs, null, null, "a.id desc");
				break;
			case MATCH_FRIEND_SNAPSHOT:
				// 好友联系人快照
				
				SQLiteQueryBuilder snapshotBuilder = new SQLiteQueryBuilder();
				// The left joins keep every friend row in a. Each derived table adds values keyed
				// by uid: bb call totals, c unread messages (readed=0), cc all messages, d status
				// and starttime of the latest call, e the latest message time.
				snapshotBuilder.setTables("wh_friends"+" a "+
						" left join (select uid,count(*) callCount from "+"wh_call_logs"+" group by uid )bb "+
						" on a.uid=bb.uid"+
						" left join (select uid,count(*) unReadCount from "+"wh_message_logs"+" where readed=0 group by uid )c "+
						" on a.uid=c.uid"+
						" left join (select uid,count(*) msgCount from "+"wh_message_logs"+" group by uid )cc "+
						" on a.uid=cc.uid"+
						" left join (select distinct da.uid,da.status,da.starttime from "+"wh_call_logs"+" da join (select uid,max(starttime) starttime from "+"wh_call_logs"+" group by uid)db on da.uid=db.uid and da.starttime=db.starttime) d "+
						" on a.uid=d.uid"+
						" left join (select uid,max(time) time from "+"wh_message_logs"+" group by uid) e "+
						" on a.uid=e.uid ");
				// Left joins give NULL for friends with no calls or messages; these cases turn
				// NULL into defaults, e.g. a friend never called gets callCount 0, lastCallTime 0
				// and lastCallType -1.
				String[] snapshotColumns = new String[]{"a.*",
						"(case when d.status is null then -1 else d.status end) lastCallType",
						"(case when d.starttime is null then 0 else d.starttime end) lastCallTime",
						"(case when e.time is null then 0 else e.time end) lastMsgTime",
						"(case when callCount is null then 0 else callCount end) callCount",
						"(case when msgCount is null then 0 else msgCount end) msgCount",
						"(case when unReadCount is null then 0 else unReadCount end) unReadCount"
						};
				// Projection, selection, selectionArgs and sortOrder from the caller are all
				// ignored; rows sort by state descending, then uid ascending.
				cursor = snapshotBuilder.query(db, snapshotColumns, null, null, null, null, "a.state desc,a.uid asc");
				break;
			case MATCH_FRIEND_RECENT_CALL:
				SQLiteQueryBuilder recentCallBuilder = new SQLiteQueryBuilder();
				String inTables = null;
				String count = null;
				try{
					 // For .../wh_friends/recent_call/5 index 2 is 5; if reading fails, count
					 // stays null.
					 count = uri.getPathSegments().get(2);
				}catch(Exception e){
					e.printStackTrace();
				}
				// For recent_call/5 the subquery keeps the 5 uids whose latest message is newest.
				// Without a count, every uid in wh_message_logs is kept.
				inTables = "wh_friends"+" a join "+
						" (select uid from "+"wh_message_logs"+" group by uid order by max(time) desc "+(count==null?"":" limit "+count)+" ) b "+
						" on a.uid=b.uid";
				// Being an inner join, only friends with at least one message appear.
				recentCallBuilder.setTables(inTables);
				// The caller's projection and selection are ignored; only sortOrder is passed
				// through.
				cursor = recentCallBuilder.query(db, new String[]{"a.*"}, null, null, null, null, sortOrder);
				break;
			case MATCH_MSG_GROUPS:
				SQLiteQueryBuilder groupsBuilder = new SQLiteQueryBuilder();
				// inTables was declared in the recent-call case; all cases of a switch share one
				// scope, so it is reassigned here. The joins to c and d have no ON clause; their
				// conditions come from appendWhere below.
				inTables = "wh_message_logs"+" a "+
						" left join (select uid,count(*) unReadCount from "+"wh_message_logs"+" where readed=0 group by uid) b "+
						" on a.uid=b.uid"+
						" join (select uid,max(time) time,max(_id) _id ,count(*) totalCount from "+"wh_message_logs"+" group by uid) c "+
						" join "+"wh_friends"+" d ";
				groupsBuilder.setTables(inTables);
				// A message row is kept only if it has its uid's latest time and, among the rows
				// with that time, the largest _id. That gives one row per conversation, and uids
				// missing from wh_friends are dropped.
				groupsBuilder.appendWhere(
			    		"a.uid=c.uid and a.time=c.time and a._id=(select max(_id) from wh_message_logs where uid=a.uid and time=a.time) and a.uid=d.uid"
						);
				// unReadCount is 0 for conversations with no unread rows; totalCount counts every
				// message of the uid, and name, avatar, state and verified come from the
				// wh_friends row.
				String[] groupColumns = new String[]{"a.uid","a.message","a.time","d.screen_name","d.profile_image_url","d.state","d.verified","(case when unReadCount is null then 0 else unReadCount end) unReadCount","c.totalCount"};
				// The caller's projection, selection and sortOrder are ignored; the newest
				// conversation comes first.
				cursor = groupsBuilder.query(db, groupColumns , 
						null, null, null, null, "a.time desc");
				break;
				}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// Only the four plain table URIs give a table name. The row id from insert is not used,
		// and the method always returns null.
		db.insert(getTable(uri), null, values);
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// Returns how many rows were removed; with a null selection SQLite removes every row of
		// the table.
		return db.delete(getTable(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		return db.update(getTable(uri), values, selection, selectionArgs);
	}
	
	/**
	 * Returns the table for the four plain URIs and null for every other URI, including the view
	 * URIs; query relies on that null to fall through to its switch.
	 */
	private String getTable(Uri uri) {
		String table = null;
		switch(mUriMatcher.match(uri)){
		case MATCH_FRIEND:
			table = "wh_friends";
			break;
		case MATCH_WEIBO:
			table = "wh_weibos";
			break;
		case MATCH_MSG:
			table = "wh_message_logs";
			break;
		case MATCH_CALL:
			table = "wh_call_logs";
			break;
		}
		return table;
	}

}
