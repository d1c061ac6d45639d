/*
 * Caches the store list in store_table and ties its freshness to a timestamp string held in
 * SPUtils under sp_store_update_time. save stamps every row with that stored value. isUpdate
 * reports that a refresh is needed when the table is empty or its first row's stamp differs from
 * the value, so changing the preference value is what marks the cache stale. Reads return the
 * whole list, the stores whose names match a prefix, or the distinct index characters.
 */
package com.melberex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.app.HtAppcation;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.utils.SPUtils;

import java.util.ArrayList;

public class StoreDB {
    public static void clear() {
        SQLiteUtil.getInstance().getSqLiteDatabase().delete("store_table", null, null);
    }

    public static void save(ArrayList<SubscriptionBrandObject> list) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        db.beginTransaction();
        // Read once before the loop so every row in this batch carries the same stamp; "0" is used
        // when the preference is absent.
        String update_time = (String)SPUtils.get(HtAppcation.getInstance(), "sp_store_update_time", "0");
        // Rows are appended; earlier rows stay until clear runs.
        for (SubscriptionBrandObject store : list) {
            ContentValues values = new ContentValues();
            values.put("store_id", store.id);
            values.put("store_name", store.name);
            values.put("store_char", store.character);
            values.put("update_time", update_time);
            db.insert("store_table", null, values);
        }
        db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction();        //处理完成
    }

    public static ArrayList<SubscriptionBrandObject> getList(){
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        Cursor cursor = db.query("store_table", null, null, null, null, null, null);
        ArrayList<SubscriptionBrandObject> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            SubscriptionBrandObject obj = new SubscriptionBrandObject();
            obj.name = cursor.getString(cursor.getColumnIndex("store_name"));
            obj.character = cursor.getString(cursor.getColumnIndex("store_char"));
            obj.id = cursor.getString(cursor.getColumnIndex("store_id"));
            list.add(obj);
        }

        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public static ArrayList<SubscriptionBrandObject> getList(String char_match){
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        // The argument becomes a LIKE prefix, so "Ma" matches names starting with Ma. SQLite
        // ignores ASCII case here by default, and a % or _ inside the argument also acts as a
        // wildcard.
        Cursor cursor = db.query("store_table", null, "store_name like ?", new String[]{char_match+"%"}, null, null, null);
        ArrayList<SubscriptionBrandObject> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            SubscriptionBrandObject obj = new SubscriptionBrandObject();
            obj.name = cursor.getString(cursor.getColumnIndex("store_name"));
            obj.character = cursor.getString(cursor.getColumnIndex("store_char"));
            obj.id = cursor.getString(cursor.getColumnIndex("store_id"));
            list.add(obj);
        }

        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public static ArrayList<String> getChars(){
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        // Combining distinct with grouping on store_char yields each character once. No ordering
        // is requested, so the list comes back in whatever order SQLite returns it.
        Cursor cursor = db.query(true, "store_table", new String[]{"store_char"}, null, null, "store_char", null, null, null);
        ArrayList<String> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("store_char")));
        }

        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public static boolean isUpdate() {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        Cursor cursor = db.query("store_table", null, null, null, null, null, null);
        cursor.moveToFirst();
        String update_time = (String)SPUtils.get(HtAppcation.getInstance(), "sp_store_update_time", "0");
        // Example: a preference of "12" against a first row stamped "11" returns true, and equal
        // strings return false. The comparison is by string, so "12" and "012" count as different.
        if (cursor.getCount() == 0
                || !update_time.equals(cursor.getString(cursor
                .getColumnIndex("update_time")))) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }
}
