/*
 * Reads, inserts, counts and deletes weibo rows through the app's content provider and turns
 * cursor rows into WHWeibo objects with an optional WHRetweeted. The list and single-row readers
 * all map rows through changeCursorToWeibo. The two cursor-returning methods hand an open cursor
 * to the caller, while every other method closes its own cursor in a finally block. Inserts check
 * hasWeibo first so an id already stored is not inserted again. deleteRedundantData prunes the
 * table to the newest rows by id and removes their image files first.
 */
package com.orange.weihu.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.orange.weihu.common.Logger;
import com.orange.weihu.util.ImageUtil;
import com.orange.weihu.util.PreferenceManagerUtil;

import java.util.ArrayList;

public class WHWeiboDao {

    private static final String TAG = "WHWeiboDao";

    /**
     * 获取最新的number条微博列表
     */
    public static ArrayList<WHWeibo> queryLatestWeibo(Context context, int number) {
        ArrayList<WHWeibo> list = null;
        Cursor cc = null;
        try {
            // The list is created before the query, so if the query throws or returns null (the
            // moveToFirst call then throws), the exception is logged and an empty list, not null,
            // is returned.
            list = new ArrayList<WHWeibo>();
            // The row count is passed by appending number as the id of the limit URI, and rows
            // come newest first by descending id.
            cc = context.getContentResolver().query(ContentUris.withAppendedId(WHProvider.URI_WEIBO_LIMIT, number),
                    null, null, null, "id desc");
            if (cc.moveToFirst()) {
                do {
                    list.add(changeCursorToWeibo(cc));
                } while (cc.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            // The cursor is closed here on every path, so the returned WHWeibo objects must not
            // depend on it.
            if (cc != null) {
                try {
                    cc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * 查询所有微博
     */
    public static Cursor queryWeibosCursor(Context context) {
        Cursor cc = null;
        try {
            // The open cursor is returned, so the caller owns it and must close it; null comes
            // back if the query throws.
            cc = context.getContentResolver().query(WHProvider.URI_QUERY_WEIBO_CURSOR, null, null, null, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return cc;
    }
    
    /**
     * 查询所有微博
     */
    public static Cursor queryOnlyWeibosCursor(Context context) {
        Cursor cc = null;
        try {
            // Same ownership rule as queryWeibosCursor, but over the plain weibo URI with the
            // newest id first.
            cc = context.getContentResolver().query(WHProvider.URI_WEIBO, null, null, null, "id desc");
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return cc;
    }

    /**
     * 数据库查询所有微博
     */
    public static ArrayList<WHWeibo> queryWeiboList(Context context) {
        ArrayList<WHWeibo> list = null;
        Cursor cc = null;
        try {
            list = new ArrayList<WHWeibo>();
            // Same pattern as queryLatestWeibo but over the whole table with no row limit.
            cc = context.getContentResolver().query(WHProvider.URI_WEIBO, null, null, null, "id desc");
            if (cc.moveToFirst()) {
                do {
                    list.add(changeCursorToWeibo(cc));
                } while (cc.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (cc != null) {
                try {
                    cc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Reads the row the cursor currently points at without moving it, so callers position the
     * cursor first; a null cursor yields null. Columns are found by name, so the cursor must
     * contain all of them.
     */
    public static WHWeibo changeCursorToWeibo(Cursor c) {

        WHWeibo weibo = null;
        if (c != null) {
            weibo = new WHWeibo();
            weibo.id = c.getLong(c
                    .getColumnIndex("id"));
            weibo.content = c.getString(c
                    .getColumnIndex("content"));
            weibo.created_at = c.getLong(c
                    .getColumnIndex("created_at"));
            weibo.original_pic = c.getString(c
                    .getColumnIndex("original_pic"));
            weibo.thumbnail_pic = c.getString(c
                    .getColumnIndex("thumbnail_pic"));
            weibo.uid = c
                    .getLong(c.getColumnIndex("uid"));
            weibo.screen_name = c.getString(c
                    .getColumnIndex("screen_name"));
            weibo.profile_image_url = c.getString(c
                    .getColumnIndex("profile_image_url"));
            // verified is stored as an integer, and only the value 1 maps to true.
            weibo.verified = c.getInt(c
                    .getColumnIndex("verified")) == 1 ? true : false;

            long r_id = c.getLong(c.getColumnIndex("r_id"));
            // An r_id above 0 marks a retweet; for 0 or less the retweeted field is not assigned
            // and the r_ columns are ignored.
            if (r_id > 0) {
                WHRetweeted retweeted = new WHRetweeted();
                retweeted.id = r_id;
                retweeted.create_at = c.getLong(c.getColumnIndex("r_create_at"));
                retweeted.text = c.getString(c.getColumnIndex("r_text"));
                retweeted.original_pic = c.getString(c.getColumnIndex("r_original_pic"));
                retweeted.thumbnail_pic = c.getString(c.getColumnIndex("r_thumbnail_pic"));
                retweeted.screen_name = c.getString(c.getColumnIndex("r_screen_name"));

                weibo.retweeted = retweeted;
            }
            // Only 1 means read, which matches updateReaded storing the boolean as 1 or 0.
            weibo.readed = c.getInt(c.getColumnIndex("readed")) == 1 ? true : false;
        }
        return weibo;
    }

    
    /**
     * 查询某条微博
     */
    public static WHWeibo getWHWeibo(Context context, long id ) {
        Cursor cursor = null;
        WHWeibo weibo = null;
        try {
            // The numeric id is placed directly in the selection, and only the first matching row
            // is mapped; no row or a failed query leaves weibo null.
            cursor = context.getContentResolver().query(WHProvider.URI_WEIBO, null, "id=" + id, null ,null );
            if (cursor.moveToFirst()) {
                weibo = changeCursorToWeibo(cursor);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return weibo;
    }
    
    /**
     *删除某个微博
     */
    public static int deletWHWeibo(Context context, long id ) {
        int re = -1;
        try {
            // Returns the provider's count of deleted rows, or -1 if the call throws.
            re = context.getContentResolver().delete(WHProvider.URI_WEIBO, "id=" + id, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return re;
    }
    
    /**
     * 删除微博保留比较新的微博
     *
     */
    public static void deleteRedundantData(Context context){
        Logger.d(TAG,"deleteOldWeibo");
        long deleteId = -1;
        Cursor cursor = null;
        try {
            // Asks for one more row than the configured update count N, newest first. Only when
            // exactly N+1 rows come back does the table hold rows beyond the N to keep.
            cursor = context.getContentResolver().query(ContentUris.withAppendedId(WHProvider.URI_WEIBO_LIMIT, PreferenceManagerUtil.getWeiboUpdateCount(context)+1), null, null, null, "id desc");
            if (cursor != null && cursor.getCount() == PreferenceManagerUtil.getWeiboUpdateCount(context)+1) {
                // A fresh cursor sits before the first row, so moving N steps lands on index N-1,
                // the Nth newest. Example: N = 20, 21 rows fetched, move(20) reaches index 19, and
                // that id becomes the cutoff that keeps the 20 newest.
                cursor.move(PreferenceManagerUtil.getWeiboUpdateCount(context));
                deleteId = cursor.getLong(cursor.getColumnIndex("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // deleteId stays -1 when the table has N or fewer rows or the lookup failed, and then
        // nothing is deleted.
        if (deleteId != -1) {
            //delete the redundant images
            try {
                // Image paths are read from the rows about to go before those rows are deleted,
                // since after the delete they could no longer be found. The retweet image columns
                // are included too.
                cursor = context.getContentResolver().query(WHProvider.URI_WEIBO, null, "id<" + deleteId, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Logger.d(TAG,"delete redundant images");
                    do {
                        Logger.d(TAG,"delete redundant weibo name:"+cursor.getString(cursor.getColumnIndex("screen_name")));
                        String originalPic = cursor.getString(cursor.getColumnIndex("original_pic"));
                        String thumbnailPic = cursor.getString(cursor.getColumnIndex("thumbnail_pic"));
                        String retweetedOriginalPic = cursor.getString(cursor.getColumnIndex("r_original_pic"));
                        String retweetedThumbnailPic = cursor.getString(cursor.getColumnIndex("r_thumbnail_pic"));

                        ImageUtil.deleteImage(originalPic);
                        ImageUtil.deleteImage(thumbnailPic);
                        ImageUtil.deleteImage(retweetedOriginalPic);
                        ImageUtil.deleteImage(retweetedThumbnailPic);
                    } while(cursor.moveToNext());
                }
            } catch (Exception e) {
               e.printStackTrace();
            }finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Deletes rows strictly older than the cutoff row. It still runs if image cleanup
                // threw, because that exception is caught above.
                context.getContentResolver().delete(WHProvider.URI_WEIBO, "id<" + deleteId, null);
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    /**
     * 删除所有微博
     */
    public static int deletAllWHWeibos(Context context) {
        int re = -1;
        try {
            // A null selection deletes every row; the result is the deleted count, or -1 if the
            // call throws.
            re = context.getContentResolver().delete(WHProvider.URI_WEIBO,  null, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return re;
    }

    /**
     * 插入一个微博
     */
    public static void insertWHWeibo(Context context, WHWeibo data) {
        try {
            // A row with this id blocks the insert, so duplicates from repeated fetches are
            // skipped. Any exception, including a null data, is logged and swallowed.
            if (!hasWeibo(context, data.id)) {
                context.getContentResolver().insert(WHProvider.URI_WEIBO, data.getContentValues());
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * 插入微博列表
     */
    public synchronized static void insertWHWeiboList(Context context, ArrayList<WHWeibo> dataList) {
        // The static lock stops two list inserts from running at once, so they cannot both pass
        // the hasWeibo check for the same id.
        try {
            if (dataList != null) {
                for (WHWeibo weibo : dataList) {
                    insertWHWeibo(context, weibo);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }
    
    public static long getMaxWeiboId(Context context) {
        long id = 0;
        Cursor cursor = null;
        try {
            // The projection is a raw aggregate expression, so the single result column is read by
            // index 0; the method returns 0 when the query fails or yields no row.
            cursor = context.getContentResolver().query(WHProvider.URI_WEIBO, new String[]{" max(id) maxid "}, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return id;
    }

    public static void updateReaded(Context context, long id, boolean isReaded){
        ContentValues values = new ContentValues();
        // The boolean is written as 1 or 0, which is what changeCursorToWeibo checks. This method
        // has no try/catch, so provider exceptions reach the caller.
        values.put("readed", isReaded);
        context.getContentResolver().update(WHProvider.URI_WEIBO, values, "id=" + id, null);
    }

    /**
     * @return 检查微博库中是否有对应条目
     */
    private static boolean hasWeibo(Context context, long id) {
        boolean has = false;
        Cursor cursor = null;
        try {
            // Only the id column is fetched because the check needs just the presence of a row.
            cursor = context.getContentResolver().query(WHProvider.URI_WEIBO, new String[]{"id"},
                    "id = " + id, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                has = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return has;
    }

    /**
     * @return 获取新微博数量
     */
    public static int getNewWeiboCount(Context context, long id) {
        int count = 0;
        Cursor cursor = null;
        try {
            // Counts rows with an id above the given one. Example: stored ids 5, 8 and 12 with id
            // = 7 give 2; a failed query gives 0.
            cursor = context.getContentResolver().query(WHProvider.URI_WEIBO, new String[]{"id"},
                    "id > " + id, null, null);

            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }
}
