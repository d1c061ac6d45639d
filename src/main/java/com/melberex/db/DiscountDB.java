/*
 * Caches deals in the local discount table, keyed by the pair of deal id and a caller-given type
 * string, so one deal can be stored once per list type. save upserts each object inside one
 * transaction. It looks up the pair, inserts when it is absent, updates every column when it is
 * present, and stamps the row with the current time. getList reads back up to a given number of
 * rows for one type, and clear empties the table for every type.
 */
package com.melberex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.model.DiscountObject;
import com.melberex.utils.log.FLog;

import java.util.ArrayList;

public class DiscountDB {

    /**
     * Tag for the FLog.e calls that log each row's values and each insert or update choice during
     * save.
     */
    private final static String TAG = "DISCOUNT_DB";

    /**
     * 清理
     */
    public static void clear() {
        SQLiteDatabase db= SQLiteUtil.getInstance().getSqLiteDatabase();
        db.delete(DBConstant.DISCOUNT_TABLE, null, null);
    }

    /**
     * 保存
     */
    public static void save(ArrayList<DiscountObject> discountObjects, String type) {
        SQLiteDatabase db= SQLiteUtil.getInstance().getSqLiteDatabase();
        // Every lookup, insert and update in the loop runs inside this one transaction, so the
        // batch commits together.
        db.beginTransaction();
        for (DiscountObject discountObject : discountObjects) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBConstant.DISCOUNT_ID, discountObject.deal_id);
            contentValues.put(DBConstant.DISCOUNT_TITLE, discountObject.title);
            contentValues.put(DBConstant.DISCOUNT_SUB_TITLE, discountObject.sub_title);
            contentValues.put(DBConstant.DISCOUNT_IMG, discountObject.img);
            contentValues.put(DBConstant.DISCOUNT_PRICE, discountObject.price);
            contentValues.put(DBConstant.DISCOUNT_MARKET_PRICE, discountObject.market_price);
            contentValues.put(DBConstant.DISCOUNT_DISCOUNT, discountObject.discount);
            contentValues.put(DBConstant.DISCOUNT_IS_CREDIT_CARD, discountObject.is_credit_card);
            contentValues.put(DBConstant.DISCOUNT_LIKE_COUNT, discountObject.like_count);
            contentValues.put(DBConstant.DISCOUNT_IS_LIKE, discountObject.is_like);
            contentValues.put(DBConstant.DISCOUNT_STORE_NAME, discountObject.store_name);
            contentValues.put(DBConstant.DISCOUNT_TYPE, type);
            contentValues.put(DBConstant.DISCOUNT_POST_TIME, discountObject.post_time);
            // A long in milliseconds; the column's TEXT affinity makes SQLite store it as decimal
            // text.
            contentValues.put(DBConstant.UPDATE_TIME, System.currentTimeMillis());
            FLog.e(TAG, contentValues.toString());
            // Only the row count is used. The same where clause and arguments are reused for the
            // update, so both address the same deal id and type pair; if that pair already occurs
            // more than once, update rewrites all of those rows.
            Cursor c = db.query(DBConstant.DISCOUNT_TABLE, null, DBConstant.DISCOUNT_ID + "=? and " + DBConstant.DISCOUNT_TYPE + "=?",
                    new String[] { discountObject.deal_id, type }, null, null, null);
            // Example: saving deal 42 under type "hot" twice inserts one row, then updates it;
            // saving it under "new" adds a second row.
            if (c.getCount() <= 0) {
                db.insert(DBConstant.DISCOUNT_TABLE, null, contentValues);
                FLog.e(TAG, "insert===============");
            } else {
                db.update(DBConstant.DISCOUNT_TABLE, contentValues, DBConstant.DISCOUNT_ID + "=? and " + DBConstant.DISCOUNT_TYPE + "=?",
                        new String[] { discountObject.deal_id, type });
                FLog.e(TAG, "update===============");
            }
            // Closed inside the loop, so one cursor per deal does not stay open until the method
            // ends.
            c.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 按类型获取列表，count不大于0时取20条
     */
    public static ArrayList<DiscountObject> getList(String type, int count) {
        SQLiteDatabase db= SQLiteUtil.getInstance().getSqLiteDatabase();
        // For example, -1 and 0 both become 20 and 5 stays 5. The result is passed as the query's
        // LIMIT text.
        count = count <= 0 ? 20 : count;
        // No ORDER BY is given, so which rows fall within the limit is up to SQLite; they are not
        // sorted by post time.
        Cursor c = db.query(DBConstant.DISCOUNT_TABLE, null, DBConstant.DISCOUNT_TYPE + "=?", new String[] { type }, null,
                null, null, String.valueOf(count));
        ArrayList<DiscountObject> discountObjects = new ArrayList<>();
        while (c.moveToNext()) {
            DiscountObject discount = new DiscountObject();
            discount.deal_id = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_ID));
            discount.title = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_TITLE));
            discount.sub_title = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_SUB_TITLE));
            discount.img = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_IMG));
            discount.price = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_PRICE));
            discount.market_price = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_MARKET_PRICE));
            discount.discount = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_DISCOUNT));
            discount.is_credit_card = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_IS_CREDIT_CARD));
            discount.like_count = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_LIKE_COUNT));
            discount.is_like = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_IS_LIKE));
            // UPDATE_TIME and DISCOUNT_TYPE are not copied back; the caller already passed the
            // type it asked for.
            discount.post_time = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_POST_TIME));
            discount.store_name = c.getString(c.getColumnIndex(DBConstant.DISCOUNT_STORE_NAME));
            discountObjects.add(discount);
        }
        if (c != null) {
            c.close();
        }
        return discountObjects;
    }
}
