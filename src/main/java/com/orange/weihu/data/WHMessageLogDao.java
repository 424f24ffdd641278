/*
 * Reads and writes chat-message rows through the content provider and maps them to WHMessageLog
 * and WHMessageGroup objects. The groups query returns one summary row per conversation from
 * URI_MSG_LOG_GROUPS. Per-friend reads, deletes and the read-flag update filter URI_MSG_LOG by
 * uid. Cursors are closed in finally blocks, and errors are logged and turned into null, false or
 * -1 results rather than thrown.
 */
package com.orange.weihu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.orange.weihu.common.Logger;

import java.util.ArrayList;

public class WHMessageLogDao {

    /**
     * 把查询到的游标转换为WHMessageLog
     */
    public static WHMessageLog changeCursorToMessageLog(Cursor c) {
        // readed is read before setIsSend, so a sent message always comes out read: a stored
        // readed 0 with isSend 1 yields readed true.
        WHMessageLog result = new WHMessageLog();
        result.uid = c.getLong(c.getColumnIndex("uid"));
        result.message = c.getString(c.getColumnIndex("message"));
        result.time = c.getLong(c.getColumnIndex("time"));
        result.readed = c.getInt(c.getColumnIndex("readed")) != 0;
        result.setIsSend(c.getInt(c.getColumnIndex("isSend")) != 0);
        return result;
    }

    /**
     * 获取所有信息的分组
     */
    public static ArrayList<WHMessageGroup> queryWHMessageGroups(Context context) {

        // Returns null only when the cursor is null; an empty cursor gives an empty list, and an
        // exception mid-loop returns the groups read so far.
        ArrayList<WHMessageGroup> result = null;
        Cursor cc = null;
        try {
            cc = context.getContentResolver().query(WHProvider.URI_MSG_LOG_GROUPS, null, null, null, null);
            if (cc == null) {
                Logger.d(TAG, "queryWHMessageGroups cursor is null");
                return result;
            }
            result = new ArrayList<WHMessageGroup>();
            while (cc.moveToNext()) {
                WHMessageGroup messageGroup = new WHMessageGroup();

                messageGroup.uid = cc.getLong(cc.getColumnIndex("uid"));
                messageGroup.setScreenName(cc.getString(cc.getColumnIndex("screen_name")));
                messageGroup.profile_image_url = cc.getString(cc.getColumnIndex("profile_image_url"));
                messageGroup.state = cc.getInt(cc.getColumnIndex("state"));
                messageGroup.verified = cc.getInt(cc.getColumnIndex("verified")) == 1;

                messageGroup.message = cc.getString(cc.getColumnIndex("message"));
                messageGroup.unReadCount = cc.getInt(cc.getColumnIndex("unReadCount"));
                messageGroup.totalCount = cc.getInt(cc.getColumnIndex("totalCount"));
                messageGroup.time = cc.getLong(cc.getColumnIndex("time"));
                result.add(messageGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "queryWHMessageGroups e:" + e.toString());
        } finally {
            if (cc != null) {
                try {
                    cc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 查询指定好友的所有信息
     */
    public static ArrayList<WHMessageLog> queryWHMessageLogs(Context context, long uid, String orderBy) {

        // orderBy is passed unchanged as the sort clause; a null cursor gives null and a cursor
        // with no rows gives an empty list.
        ArrayList<WHMessageLog> result = null;
        Cursor cc = null;
        try {
            cc = context.getContentResolver().query(WHProvider.URI_MSG_LOG, null, "uid = "
                    + uid,
                    null, orderBy);
            if (cc == null) {
                return result;
            }
            result = new ArrayList<WHMessageLog>();
            while (cc.moveToNext()) {
                result.add(changeCursorToMessageLog(cc));
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (cc != null) {
                cc.close();
            }
        }
        return result;
    }

    /**
     * 删除指定好友的所有信息.
     */
    public static boolean deletWHMessageLog(Context context, long uid) {

        // Returns true whenever the delete does not throw, even if no row matched the uid.
        try {
            context.getContentResolver().delete(WHProvider.URI_MSG_LOG, "uid=" + uid, null);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;

    }

    public static int clearWHMessageLogs(Context context) {

        // Returns the number of deleted rows, or -1 if the delete throws.
        try {
            return context.getContentResolver().delete(WHProvider.URI_MSG_LOG, null, null);

        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return -1;
    }

    public static void deletWHMessageLogsByUidLis(Context context, ArrayList<Long> selectList) {
        // Issues one delete per uid; deletWHMessageLog logs each failure itself, so the loop goes
        // on to the remaining uids.
        if (selectList != null) {
            for (long id : selectList) {
                deletWHMessageLog(context, id);
            }
        }
    }

    public static void insertWHMessageLog(Context context, WHMessageLog messageLog) {
        try {
            context.getContentResolver().insert(WHProvider.URI_MSG_LOG, messageLog.getContentValues());
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    public static int updateWHMessageLogReaded(Context context, long uid) {
        // Marks all messages of one friend as read and returns the updated row count, or -1 when
        // the update throws.
        int rows = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("readed", true);
            rows = context.getContentResolver().update(WHProvider.URI_MSG_LOG, values, "uid = " + uid,
                    null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return rows;
    }

    /**
     * Declared last but a compile-time constant, so every method above can use it.
     */
    private static final String TAG = "WHMessageLogDao";
}
