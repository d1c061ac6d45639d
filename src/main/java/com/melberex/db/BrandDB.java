/*
 * Caches subscription brands in the local SQLite brand table, reached through the shared
 * SQLiteUtil database handle. save stamps every row with the update time kept in shared
 * preferences under sp_brand_update_time. isUpdate compares that stored stamp with the first row's
 * stamp to tell whether the cache must be refilled. The read methods rebuild
 * SubscriptionBrandObject instances from rows: all of them, those whose name starts with a
 * keyword, or just the distinct index characters. save only inserts, so calling it without clear
 * first leaves the older rows in place beside the new ones.
 */
package com.melberex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.app.HtAppcation;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.utils.SPUtils;

import java.util.ArrayList;

public class BrandDB {

    /**
     * 清理
     */
    public static void clear() {
        SQLiteDatabase db = SQLiteUtil.getInstance().getSqLiteDatabase();
        // A null where clause deletes every row; the table and its schema remain.
        db.delete(DBConstant.BRAND_TABLE, null, null);
    }

    /**
     * 保存
     */
    public static void save(ArrayList<SubscriptionBrandObject> brands) {
        SQLiteDatabase db = SQLiteUtil.getInstance().getSqLiteDatabase();
        // One transaction covers the whole batch, so all inserts commit together instead of one
        // write per row.
        db.beginTransaction();
        // Read once, before the loop, so every row of one save gets the same stamp; "0" is used
        // when the preference was never set. isUpdate depends on a whole batch sharing this stamp.
        String update_time = (String) SPUtils.get(HtAppcation.getInstance(), "sp_brand_update_time", "0");
        for (SubscriptionBrandObject subscriptionBrandObject : brands) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBConstant.BRAND_ID, subscriptionBrandObject.id);
            contentValues.put(DBConstant.BRAND_NAME, subscriptionBrandObject.name);
            contentValues.put(DBConstant.BRAND_CHAR, subscriptionBrandObject.character);
            contentValues.put(DBConstant.UPDATE_TIME, update_time);
            db.insert(DBConstant.BRAND_TABLE, null, contentValues);
        }
        // Without setTransactionSuccessful, endTransaction would roll back every insert of the
        // batch.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 获取列表
     */
    public static ArrayList<SubscriptionBrandObject> getList() {
        SQLiteDatabase db = SQLiteUtil.getInstance().getSqLiteDatabase();
        // No ORDER BY is given, so the list order is whatever SQLite yields.
        Cursor c = db.query(DBConstant.BRAND_TABLE, null, null, null, null, null, null);
        ArrayList<SubscriptionBrandObject> brands = new ArrayList<>();
        while (c.moveToNext()) {
            SubscriptionBrandObject brand = new SubscriptionBrandObject();
            // Only name, character and id are read back; the stored update time and row id are not
            // copied into the object.
            brand.name = c.getString(c.getColumnIndex(DBConstant.BRAND_NAME));
            brand.character = c.getString(c.getColumnIndex(DBConstant.BRAND_CHAR));
            brand.id = c.getString(c.getColumnIndex(DBConstant.BRAND_ID));
            brands.add(brand);
        }
        if (c != null) {
            c.close();
        }
        return brands;
    }
    /**
     * A prefix match, as StoreDB's: keyword "B" returns names starting with B, ignoring ASCII case.
     */
    public static ArrayList<SubscriptionBrandObject> getList(String keyword) {
        SQLiteDatabase db = SQLiteUtil.getInstance().getSqLiteDatabase();
        // The keyword is bound as a parameter, but % and _ inside it still act as LIKE wildcards.
        // A null keyword becomes the literal pattern "null%" through string concatenation.
        Cursor c = db.query(DBConstant.BRAND_TABLE, null, DBConstant.BRAND_NAME + " like ?", new String[] { keyword + "%" }, null,
                null, null);
        ArrayList<SubscriptionBrandObject> brands = new ArrayList<>();
        while (c.moveToNext()) {
            SubscriptionBrandObject brand = new SubscriptionBrandObject();
            brand.name = c.getString(c.getColumnIndex(DBConstant.BRAND_NAME));
            brand.character = c.getString(c.getColumnIndex(DBConstant.BRAND_CHAR));
            brand.id = c.getString(c.getColumnIndex(DBConstant.BRAND_ID));
            brands.add(brand);
        }
        if (c != null) {
            c.close();
        }
        return brands;
    }

    /**
     * 获取字母列表
     */
    public static ArrayList<String> getChars() {
        SQLiteDatabase db = SQLiteUtil.getInstance().getSqLiteDatabase();
        // Distinct plus grouping on BRAND_CHAR yields each index character once; for example,
        // brands under A, A and B give two entries, A and B. No ORDER BY is given.
        Cursor c = db.query(true, DBConstant.BRAND_TABLE, new String[] { DBConstant.BRAND_CHAR },
                null, null, DBConstant.BRAND_CHAR, null, null, null);
        ArrayList<String> chars = new ArrayList<>();
        while (c.moveToNext()) {
            chars.add(c.getString(c.getColumnIndex(DBConstant.BRAND_CHAR)));
        }
        if (c != null) {
            c.close();
        }
        return chars;
    }

    /**
     * 判断更新时间
     */
    public static boolean isUpdate() {
        SQLiteDatabase db = SQLiteUtil.getInstance().getSqLiteDatabase();
        Cursor c = db.query(DBConstant.BRAND_TABLE, null, null, null, null, null, null);
        // On an empty table moveToFirst returns false, and the column read below is skipped
        // because the getCount() == 0 test short-circuits first.
        c.moveToFirst();
        String update_time = (String) SPUtils.get(HtAppcation.getInstance(), "sp_brand_update_time", "0");
        // True when the cache is empty or the first row's stamp differs from the preference; for
        // example, rows saved under "5" with the preference now at "6" give true. Only the first
        // row is checked.
        boolean isUpdate = c.getCount() == 0 || !update_time.equals(c.getString(c.getColumnIndex(DBConstant.UPDATE_TIME)));
        c.close();
        return isUpdate;
    }
}
