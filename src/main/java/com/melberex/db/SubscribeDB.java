/*
 * Stores keyword subscriptions in subscribe_table, one row per subscribe_id, each holding its deal
 * ids and an unread count. Both save methods upsert: they query for the subscribe_id inside a
 * transaction and then update the row or insert a new one. They differ in which values they keep
 * from an existing row. The readers fetch one subscription, all of them, the sum of unread counts,
 * or the first subscription with unread deals, and delSubscription removes one by id.
 */
package com.melberex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.utils.log.FLog;

import java.util.ArrayList;

public class SubscribeDB {
    private static final String TAG = "SUBSCRIBE_DB";

    public static void clear() {
        SQLiteUtil.getInstance().getSqLiteDatabase().delete("subscribe_table", null, null);
    }

    /**
     * The whole batch runs in one transaction, with one lookup query per entry.
     */
    public static void save(ArrayList<SubscriptionKeyWordObject> list) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();

        db.beginTransaction();
        for (SubscriptionKeyWordObject subscription : list) {
            ContentValues values = new ContentValues();
            // For a new row the id is subscribe_id parsed as an integer, so subscribe_id must hold
            // digits; a non-numeric value makes Integer.valueOf throw.
            values.put("id", Integer.valueOf(subscription.subscribe_id));
            values.put("subscribe_id", subscription.subscribe_id);
            values.put("subscribe_name", subscription.keyword);
            values.put("deal_ids", subscription.deal_ids);
            values.put("deal_show_count", subscription.deal_show_count);
            values.put("update_time", System.currentTimeMillis());

            Cursor cursor = db.query("subscribe_table", null, "subscribe_id=?",
                    new String[]{subscription.subscribe_id}, null, null, null);
            // For an existing row the stored id and stored deal_ids replace the incoming ones.
            // This batch save therefore refreshes the name, unread count and time, but never
            // changes deal_ids for a subscription already present.
            if (cursor.moveToNext()) {
                values.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                values.put("deal_ids", cursor.getString(cursor.getColumnIndex("deal_ids")));

                db.update("subscribe_table", values,
                        "subscribe_id=?", new String[]{subscription.subscribe_id});
                FLog.e(TAG, "update:" + values.toString());
            } else {
                db.insert("subscribe_table", null, values);
                FLog.e(TAG, "insert:" + values.toString());
            }
            cursor.close();
        }
        db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction();        //处理完成
    }

    public static void save(SubscriptionKeyWordObject subscription) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();

        db.beginTransaction();

        ContentValues values = new ContentValues();
        // New rows get the current millisecond time as their id here, unlike the batch save, which
        // uses the parsed subscribe_id.
        values.put("id", System.currentTimeMillis());
        values.put("subscribe_id", subscription.subscribe_id);
        values.put("subscribe_name", subscription.keyword);
        values.put("deal_ids", subscription.deal_ids);
        values.put("deal_show_count", subscription.deal_show_count);
        values.put("update_time", System.currentTimeMillis());

        Cursor cursor = db.query("subscribe_table", null, "subscribe_id=?",
                new String[]{subscription.subscribe_id}, null, null, null);
        if (cursor.moveToNext()) {
            // Only the stored id is kept; unlike in the batch save, deal_ids from the argument
            // overwrite the stored value.
            values.put("id", cursor.getLong(cursor.getColumnIndex("id")));
            db.update("subscribe_table", values,
                    "subscribe_id=?", new String[]{subscription.subscribe_id});
            FLog.e(TAG, "update:" + values.toString());
        } else {
            db.insert("subscribe_table", null, values);
            FLog.e(TAG, "insert:" + values.toString());
        }
        cursor.close();


        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static SubscriptionKeyWordObject get(String s_id) {
        // Returns null when no row matches; subscribe_name is not read back, so keyword stays
        // unset.
        SubscriptionKeyWordObject obj = null;
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        Cursor cursor = db.query("subscribe_table", null, "subscribe_id=?", new String[]{s_id}, null, null, null);
        if (cursor.moveToNext()) {
            obj = new SubscriptionKeyWordObject();
            obj.subscribe_id = cursor.getString(cursor.getColumnIndex("subscribe_id"));
            obj.deal_ids = cursor.getString(cursor.getColumnIndex("deal_ids"));
            obj.deal_show_count = cursor.getInt(cursor.getColumnIndex("deal_show_count"));
        }
        cursor.close();

        return obj;
    }

    public static ArrayList<SubscriptionKeyWordObject> getList() {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        Cursor cursor = db.query("subscribe_table", null, null, null, null, null, null);
        ArrayList<SubscriptionKeyWordObject> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            // As in get, keyword is left unset on each object.
            SubscriptionKeyWordObject obj = new SubscriptionKeyWordObject();
            obj.subscribe_id = cursor.getString(cursor.getColumnIndex("subscribe_id"));
            obj.deal_ids = cursor.getString(cursor.getColumnIndex("deal_ids"));
            obj.deal_show_count = cursor.getInt(cursor.getColumnIndex("deal_show_count"));
            list.add(obj);
        }
        cursor.close();

        return list;
    }

    public static int getToalNewCount() {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        // An aggregate with no GROUP BY always yields one row, even on an empty table. For
        // example, counts of 2, 0 and 5 give 7.
        Cursor cursor = db.rawQuery("select sum(deal_show_count) as total from subscribe_table", null);
        if (cursor.moveToNext()) {
            int new_count = cursor.getInt(cursor.getColumnIndex("total"));
            cursor.close();
            return new_count;
        }
        cursor.close();
        return 0;
    }

    public static SubscriptionKeyWordObject getRandUnread() {
        SubscriptionKeyWordObject obj = null;
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        // No ORDER BY or random function is used, so the row picked follows SQLite's scan order.
        // The method returns null when no count is above zero.
        Cursor cursor = db.rawQuery("select * from subscribe_table where deal_show_count > 0 limit 1", null);
        if (cursor.moveToNext()) {
            obj = new SubscriptionKeyWordObject();
            obj.subscribe_id = cursor.getString(cursor.getColumnIndex("subscribe_id"));
            obj.deal_ids = cursor.getString(cursor.getColumnIndex("deal_ids"));
            obj.deal_show_count = cursor.getInt(cursor.getColumnIndex("deal_show_count"));
        }
        cursor.close();
        return obj;
    }

    public static void delSubscription(String subscribe_id) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        // An id with no matching row deletes nothing and raises no error.
        db.delete("subscribe_table", "subscribe_id=?", new String[]{subscribe_id});
    }
}
