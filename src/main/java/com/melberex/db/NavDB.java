/*
 * Caches navigation entries in nav_table and reports whether that cache is older than a given
 * version number. save writes a list in one transaction, stamping every row with a caller-given
 * update_time. getList rebuilds NavObjects from every row, and isUpdate compares the first row's
 * stamp against the number. clear empties the table.
 */
package com.melberex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.model.NavObject;

import java.util.ArrayList;

public class NavDB {
    public static void clear() {
        SQLiteUtil.getInstance().getSqLiteDatabase().delete("nav_table", null, null);
    }

    /**
     * Rows are appended and every row in the batch gets the same update_time; earlier rows stay
     * until clear runs.
     */
    public static void save(ArrayList<NavObject> list, String update_time) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        db.beginTransaction();
        for (NavObject nav : list) {
            ContentValues values = new ContentValues();
            values.put("nav_name", nav.name);
            values.put("nav_name_en", nav.name_en);
            values.put("nav_type", nav.type);
            values.put("nav_type_value", nav.type_value);
            values.put("update_time", update_time);
            db.insert("nav_table", null, values);
        }
        db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction();        //处理完成
    }

    public static ArrayList<NavObject> getList(){
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        Cursor cursor = db.query("nav_table", null, null, null, null, null, null);
        ArrayList<NavObject> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            NavObject obj = new NavObject();
            obj.name = cursor.getString(cursor.getColumnIndex("nav_name"));
            obj.name_en = cursor.getString(cursor.getColumnIndex("nav_name_en"));
            obj.type = cursor.getString(cursor.getColumnIndex("nav_type"));
            obj.type_value = cursor.getString(cursor.getColumnIndex("nav_type_value"));
            list.add(obj);
        }

        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public static boolean isUpdate(int default_ver) {
        SQLiteUtil dbUtil = SQLiteUtil.getInstance();
        SQLiteDatabase db = dbUtil.getSqLiteDatabase();
        // Only the first row's update_time is read, which relies on save stamping every row alike.
        // The stamp is parsed as an int: stored "3" with default_ver 5 gives true, and stored "5"
        // gives false. An empty table also gives true.
        Cursor cursor = db.query("nav_table", null, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0 || Integer.parseInt(cursor.getString(cursor
                .getColumnIndex("update_time")))
                < default_ver) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

}
