/*
 * Reads and writes friend rows through the content provider at WHProvider.URI_FRIEND and turns
 * cursor rows into WHFriend objects with their latest post attached. Query methods build a
 * selection string, hand the cursor to changeCursorToFriendList or changeCursorToFriend, and close
 * it. List results are null, not empty, when nothing matches or the query fails. A sync pass uses
 * three calls in order: updateFriendListToOld flags every row isOld, updateInsertFriendList clears
 * the flag on each friend it writes, and deleteOldFriendList then removes the rows still flagged.
 * Many methods catch and log exceptions, while getSnapshotCursor, resetFriendsState and the two
 * row converters let them through.
 */
package com.orange.weihu.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;

import java.util.ArrayList;

public class WHFriendDao {
    private static final String TAG = "WHFriendDao";

    /**
     * Returns every friend row sorted by state descending, then by created_at descending, so
     * higher state values come first and the newest rows lead within one state; null when the
     * table is empty.
     */
    public static ArrayList<WHFriend> getFriendList(Context ctx) {
        return getFriendList(ctx, null, "state desc,created_at desc");
    }

    /**
     * Unlike the other readers, this returns the open cursor itself, so the caller owns it and
     * must close it; exceptions from the query are not caught here.
     */
    public static Cursor getSnapshotCursor(Context ctx) {
        return ctx.getContentResolver().query(WHProvider.URI_FRIEND_SNAPSHOT,
                null, null, null, null);
    }
    
    /**
     * Looks up one friend by uid and maps the first matching row; returns null when no row matches
     * or the query throws, and the cursor is closed in finally either way.
     */
    public static WHFriend getFriend(Context ctx, long uid) {
        Logger.d(TAG, "getFriend uid:" + uid);
        WHFriend result = null;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(WHProvider.URI_FRIEND, null,
                    "uid = " + uid, null, null);
            Logger.d(TAG, "c = " + c.getCount() + ",uid == " + uid);
            if (c != null && c.moveToFirst()) {
                result = changeCursorToFriend(c);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Prints true when no friend was found, since it tests the result for null.
        Logger.d(TAG, "getFriend friend =" + (result == null));
        
        return result;
    }
    
    /**
     * Reads only the state column for one uid and returns 0 both when the friend is missing and on
     * error, so a caller cannot tell those cases apart from a stored state of 0.
     */
    public static int getFriendState(Context ctx, long uid) {
        Logger.d(TAG, "getFriendState uid:" + uid);
        int result = 0;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(WHProvider.URI_FRIEND,
                    new String[] { "state" },
                    "uid = " + uid, null,
                    null);
            Logger.d(TAG, "c = " + c.getCount() + ",uid == " + uid);
            if (c != null && c.moveToFirst()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        Logger.d(TAG, "getFriendState state =" + result);
        
        return result;
    }

    /**
     * Filters on a single state value, Constants.ON_LINE when isOnLine is true and
     * Constants.OFF_LINE otherwise, with no sort order.
     */
    public static ArrayList<WHFriend> getFriendList(Context ctx,
            boolean isOnLine) {
        StringBuilder selection = new StringBuilder(
                "state=")
                .append(isOnLine ? Constants.ON_LINE
                        : Constants.OFF_LINE);
        return getFriendList(ctx, selection.toString(), null);
    }
    
    /**
     * Selects rows whose state column equals 0, with no sort order.
     */
    public static ArrayList<WHFriend> getFriendListUnInstalled(Context ctx) {
	String selection = "state=0";
	return getFriendList(ctx, selection, null);
    }

    /**
     * Shared query path for the public list readers; changeCursorToFriendList closes the cursor
     * and yields null for an empty result, and a null selection means all rows.
     */
    private static ArrayList<WHFriend> getFriendList(Context ctx,
            String selection, String orderBy) {
        ArrayList<WHFriend> result = null;
        try {
            Cursor c = ctx.getContentResolver().query(WHProvider.URI_FRIEND,
                    null, selection, null, orderBy);
            result = changeCursorToFriendList(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every friend row; a failure is logged and ignored.
     */
    public static void clearFriendList(Context ctx) {
        try {
            ctx.getContentResolver().delete(WHProvider.URI_FRIEND, null, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Upserts each friend, updating existing uids and inserting new ones, and both paths clear
     * isOld so deleteOldFriendList keeps them. The class-level lock, shared with insertFriendList,
     * stops the hasFriend check and the write that follows from interleaving with another call's.
     * An exception ends the loop, so earlier items stay written and later ones are skipped.
     */
    public static synchronized void updateInsertFriendList(Context ctx,
            ArrayList<WHFriend> list) {
        if (list != null) {
            try {
                for (WHFriend item : list) {
                    Logger.d(TAG, "updateInsertFriendList name:" + item.getScreenName());
                    ContentValues values = item.getContentValues();
                    values.put("isOld", false);
                    if (hasFriend(ctx, item.uid)) {
                        // Only existing rows keep their stored state; new rows inserted in the
                        // else branch still carry the item's state.
                        values.remove("state");//不能更新在线状态
                        ctx.getContentResolver().update(WHProvider.URI_FRIEND, values,
                                "uid= " + item.uid,
                                null);
                    } else {
                        ctx.getContentResolver().insert(WHProvider.URI_FRIEND,
                                values);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    /**
     * Inserts only friends whose uid is not stored yet and leaves existing rows untouched; unlike
     * updateInsertFriendList, it does not set isOld.
     */
    public static synchronized void insertFriendList(Context ctx,
            ArrayList<WHFriend> list) {
        if (list != null) {
            try {
                for (WHFriend item : list) {
                    if (!hasFriend(ctx, item.uid)) {
                        ctx.getContentResolver().insert(WHProvider.URI_FRIEND,
                                item.getContentValues());
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    /**
     * Removes the rows still flagged isOld after a sync pass, but never the row with uid 11111.
     */
    public static void deleteOldFriendList(Context ctx) {
        Logger.d(TAG, "deleteOldFriendList");
        try {

            ctx.getContentResolver().delete(
                    WHProvider.URI_FRIEND,
                    "isOld=1 and uid!=11111 ", null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Flags every friend row as old, the first step of a sync before updateInsertFriendList clears
     * the flag on friends that are still present.
     */
    public static void updateFriendListToOld(Context ctx) {
        try {
            ContentValues values = new ContentValues();
            values.put("isOld", true);
            ctx.getContentResolver().update(WHProvider.URI_FRIEND, values,
                    null, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * True when at least one row has this uid; false when none does or the query fails, so an
     * error leads callers to insert.
     */
    private static boolean hasFriend(Context ctx, long userId) {
        boolean result = false;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                    WHProvider.URI_FRIEND,
                    new String[] { "uid" },
                    "uid = " + userId, null,
                    null);
            if (c != null && c.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Maps a presence string to a state by its suffix and writes it to one uid; a null type does
     * nothing.
     */
    public static void updateFriendItem(Context context, long uid, String type) {
        Logger.d(TAG, "uid=" + uid + ",type=" + type);
        try {
            if (type != null) {
                ContentValues initialValues = new ContentValues();
                if (type.endsWith("error")) {
                    initialValues.put("state",
                            Constants.UN_INSTALL);
                } else if (type.endsWith("unavailable")) {
                    initialValues.put("state",
                            Constants.OFF_LINE);
                } else if (type.endsWith("available")) {
                    initialValues.put("state",
                            Constants.ON_LINE);
                }

                context.getContentResolver().update(WHProvider.URI_FRIEND,
                        initialValues,
                        "uid = " + uid,
                        null);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * 将在线好友状态更改为离线，不改原来未安装的状态
     */
    public static void updateFriendStateToOutLine(Context ctx) {
        // Performs the same update as resetFriendsState, but errors are logged and the changed-row
        // count is dropped.
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("state",
                    Constants.OFF_LINE);

            ctx.getContentResolver().update(
                    WHProvider.URI_FRIEND,
                    initialValues,
                    "state = 2", null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * topN is appended as the last path segment of the recent-call URI, so 5 gives
     * URI_FRIEND_RECENT_CALL/5; the rows returned depend on how the provider reads that segment.
     */
    public static ArrayList<WHFriend> getRecentContactFriends(Context ctx,
            int topN) {
        ArrayList<WHFriend> friendList = null;
        try {
            Cursor c = ctx.getContentResolver().query(
                    ContentUris.withAppendedId(
                            WHProvider.URI_FRIEND_RECENT_CALL, topN), null,
                    null, null, null);
            friendList = changeCursorToFriendList(c);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return friendList;
    }

    /**
     * Consumes and closes the given cursor, so the caller must not use it afterwards. Iteration
     * uses moveToNext, which starts at the first row on a fresh cursor. Returns null for a null or
     * empty cursor rather than an empty list, and if a row fails to map, the rows mapped so far
     * are returned.
     */
    public static ArrayList<WHFriend> changeCursorToFriendList(Cursor c) {
        ArrayList<WHFriend> result = null;
        try {
            if (c == null)
                return result;
            if (c.getCount() == 0) {
                return result;
            }
            result = new ArrayList<WHFriend>();

            while (c.moveToNext()) {
                result.add(changeCursorToFriend(c));
            }
            Logger.d(TAG, "online result size:" + result.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Sets rows with state 2 to OFF_LINE and returns how many changed; exceptions reach the
     * caller.
     */
    public static int resetFriendsState(Context ctx){
    	ContentValues initialValues = new ContentValues();
        initialValues.put("state",
                Constants.OFF_LINE);
    	return ctx.getContentResolver().update(WHProvider.URI_FRIEND, initialValues,
    			"state=2", null);
    }

    /**
     * Maps the cursor's current row and needs the full friend columns plus the last-post columns
     * read by changeCursorToLastWeibo, so narrowed cursors like the one in hasFriend cannot be
     * passed; verified is true only for a stored 1.
     */
    public static WHFriend changeCursorToFriend(Cursor c) {
        WHFriend result = new WHFriend();        
        result.uid = c.getLong(c.getColumnIndex("uid"));
        result.state = c.getInt(c.getColumnIndex("state"));
        result.setScreenName(c.getString(c.getColumnIndex("screen_name")));
        result.location = c.getString(c.getColumnIndex("location"));
        result.description = c.getString(c.getColumnIndex("description"));
        result.profile_image_url = c.getString(c.getColumnIndex("profile_image_url"));
        result.gender = c.getString(c.getColumnIndex("gender"));
        result.verified = c.getInt(c.getColumnIndex("verified")) == 1;
        result.lastWeibo = changeCursorToLastWeibo(c);
        
        return result;
    }

    /**
     * Builds the latest post from columns on the same friend row and attaches a retweet only when
     * r_id is positive, so r_id 0 leaves retweeted unset.
     */
    public static WHWeibo changeCursorToLastWeibo(Cursor c) {
        WHWeibo result = new WHWeibo();
        
        result.content = c.getString(c.getColumnIndex("content"));
        result.created_at = c.getLong(c.getColumnIndex("created_at"));
        result.original_pic =  c.getString(c.getColumnIndex("original_pic"));
        long retweetId = c.getLong(c.getColumnIndex("r_id"));
        if(retweetId > 0){
            WHRetweeted retweeted = new WHRetweeted();
            retweeted.id = retweetId;
            retweeted.create_at = c.getLong(c.getColumnIndex("r_create_at"));
            retweeted.text = c.getString(c.getColumnIndex("r_text"));
            retweeted.original_pic = c.getString(c.getColumnIndex("r_original_pic"));
            retweeted.screen_name = c.getString(c.getColumnIndex("r_screen_name"));
            result.retweeted = retweeted;
        }
        return result;
    }


}
