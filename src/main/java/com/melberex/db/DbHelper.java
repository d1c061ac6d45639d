/*
 * Opens the app's SQLite file through Android's SQLiteOpenHelper and builds its six tables from
 * the DBConstant names. onCreate runs createTable on a new file. When the version rises, onUpgrade
 * drops the nav, fav, brand and store tables and then calls onCreate again, so those four come
 * back empty. The discount and subscribe tables keep their rows and their old columns, because
 * CREATE TABLE IF NOT EXISTS skips tables that already exist.
 */
package com.melberex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	public final static String DATABASE_NAME = "melberex.db";
	
	/**
	 * Read once, when the constructor passes it to SQLiteOpenHelper. Raising it makes the next
	 * open of an older file call onUpgrade with the stored and new numbers.
	 */
	public static int DATABASE_VERSION = 3;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Every statement uses IF NOT EXISTS. Run on a database that already has some tables, it only
	 * adds the missing ones and never adds columns to an existing table.
	 */
	private void createTable(SQLiteDatabase db) {
        // Like every table here, nav uses id as an integer primary key that SQLite fills on
        // insert, with all other columns nullable.
        db.execSQL(new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(DBConstant.NAV_TABLE).append("(")
                .append(DBConstant.ID + " integer primary key,").append(DBConstant.NAV_NAME + " TEXT NULL,")
                .append(DBConstant.NAV_NAME_EN + " TEXT NULL,").append(DBConstant.NAV_TYPE + " TEXT NULL,")
                .append(DBConstant.NAV_TYPE_VALUE + " TEXT NULL,").append(DBConstant.UPDATE_TIME + " TEXT NULL")
                .append(")").toString());
        db.execSQL(new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(DBConstant.FAV_TABLE)
                .append("(").append(DBConstant.ID + " integer primary key,")
                .append(DBConstant.FAV_DEAL_ID + " TEXT NULL,").append(DBConstant.UPDATE_TIME + " TEXT NULL")
                .append(")").toString());

        db.execSQL(new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(DBConstant.BRAND_TABLE)
                .append("(").append(DBConstant.ID + " integer primary key,")
                .append(DBConstant.BRAND_ID + " TEXT NULL,").append(DBConstant.BRAND_NAME + " TEXT NULL,")
                .append(DBConstant.BRAND_CHAR + " TEXT NULL,").append(DBConstant.UPDATE_TIME + " TEXT NULL")
                .append(")").toString());

        db.execSQL(new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(DBConstant.STORE_TABLE)
                .append("(").append(DBConstant.ID + " integer primary key,")
                .append(DBConstant.STORE_ID + " TEXT NULL,").append(DBConstant.STORE_NAME + " TEXT NULL,")
                .append(DBConstant.STORE_CHAR + " TEXT NULL,").append(DBConstant.UPDATE_TIME + " TEXT NULL")
                .append(")").toString());

        db.execSQL(new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(DBConstant.DISCOUNT_TABLE)
                .append("(").append(DBConstant.ID + " integer primary key,")
                .append(DBConstant.DISCOUNT_ID + " TEXT NULL,").append(DBConstant.DISCOUNT_TITLE + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_SUB_TITLE + " TEXT NULL,").append(DBConstant.DISCOUNT_IMG + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_PRICE + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_MARKET_PRICE + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_DISCOUNT + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_STORE_NAME + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_POST_TIME + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_IS_CREDIT_CARD + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_LIKE_COUNT + " TEXT NULL,")
                .append(DBConstant.DISCOUNT_IS_LIKE + " TEXT NULL,").append(DBConstant.DISCOUNT_TYPE + " TEXT NULL,")
                .append(DBConstant.UPDATE_TIME + " TEXT NULL").append(")").toString());

        // deal_show_count is the only INTEGER data column in the schema; every other data column
        // is TEXT.
        db.execSQL(new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(DBConstant.SUBSCRIBE_TABLE)
                .append("(").append(DBConstant.ID + " integer primary key,")
                .append(DBConstant.SUBSCRIBE_ID + " TEXT NULL,").append(DBConstant.SUBSCRIBE_NAME + " TEXT NULL,")
                .append(DBConstant.SUBSCRIBE_DEAL_IDS + " TEXT NULL,")
                .append(DBConstant.SUBSCRIBE_SHOW_COUNT + " INTEGER NULL,").append(DBConstant.UPDATE_TIME + " TEXT NULL")
                .append(")").toString());
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the
    	// requested one, so this test holds whenever the method runs.
    	if (newVersion > oldVersion) {
    		db.execSQL("drop table if exists "
    				+ DBConstant.NAV_TABLE);
    		db.execSQL("drop table if exists "
    				+ DBConstant.FAV_TABLE);
    		db.execSQL("drop table if exists "
    				+ DBConstant.BRAND_TABLE);
            db.execSQL("drop table if exists "
                    + DBConstant.STORE_TABLE);
    	}
        // Recreates the dropped tables. It sits outside the if, and with nothing dropped it
        // changes nothing because each CREATE skips existing tables.
        onCreate(db);
    }

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

}
