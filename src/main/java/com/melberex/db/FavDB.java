/*
 * Keeps the set of favourited deal ids in fav_table on the shared database from SQLiteUtil, each
 * row holding a deal id and a millisecond timestamp. Callers can save whole lists or single deals,
 * set a deal's is_collect flag by looking up its id, remove a deal, or read all ids back as bare
 * DiscountObjects. All methods are static and use the same cached connection, so no setup call is
 * needed first.
 */
package com.melberex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.model.DiscountObject;
import com.melberex.utils.log.FLog;

import java.util.ArrayList;

public class FavDB {
    public static void clear() {
        SQLiteUtil.getInstance().getSqLiteDatabase().delete("fav_table", null, null);
    }

    /**
     * Inserts each deal inside one transaction, with no lookup for existing rows and no explicit
     * id column, unlike the single-deal save.
     */
    public static void save(ArrayList<DiscountObject> list) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        db.beginTransaction();
        for (DiscountObject dis : list) {
            ContentValues values = new ContentValues();
            values.put("fav_deal_id", dis.deal_id);
            values.put("update_time", System.currentTimeMillis());
            db.insert("fav_table", null, values);
        }
        db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction();        //处理完成
    }

    public static void save(DiscountObject dis) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        db.beginTransaction();
        // The lookup and the insert share one transaction, so a deal id already stored is skipped
        // and this method writes no second row for it.
        Cursor cursor = db.query("fav_table", null, "fav_deal_id=?",
                new String[]{dis.deal_id}, null, null, null);
        if (cursor.getCount() <= 0) {
            ContentValues values = new ContentValues();
            values.put("id", System.currentTimeMillis());
            values.put("fav_deal_id", dis.deal_id);
            values.put("update_time", System.currentTimeMillis());
            FLog.e("save_fav", values.toString());
            db.insert("fav_table", null, values);
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static DiscountObject get(DiscountObject dis) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();

        Cursor cursor = db.query("fav_table", null, "fav_deal_id=?",
                new String[]{dis.deal_id}, null, null, null);
        // Sets is_collect on the passed object itself, "1" when any row has its deal id and "0"
        // otherwise, and returns that same object.
        if (cursor.getCount() > 0) {
            dis.is_collect = "1";
        } else {
            dis.is_collect = "0";
        }
        if (cursor != null) {
            cursor.close();
        }
        return dis;
    }

    public static DiscountObject delete(DiscountObject dis) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        db.delete("fav_table",
                "fav_deal_id=?", new String[]{dis.deal_id});
        // The flag is cleared whether or not a row was actually deleted.
        dis.is_collect = "0";
        return dis;

    }

    public static ArrayList<DiscountObject> getList() {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        Cursor cursor = db.query("fav_table", null, null, null, null, null, null);
        ArrayList<DiscountObject> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            DiscountObject obj = new DiscountObject();
            // Only deal_id is filled; every other DiscountObject field stays at its default.
            obj.deal_id = cursor.getString(cursor.getColumnIndex("fav_deal_id"));
            list.add(obj);
        }

        if (cursor != null) {
            cursor.close();
        }
        return list;
    }
}
