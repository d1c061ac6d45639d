/*
 * Hands out one SQLiteUtil and one SQLiteDatabase for the whole process, both created lazily from
 * the application context on first use.
 */
package com.melberex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.app.HtAppcation;

/**
 * SQLIteUtil工具类 保证获得的 SQLiteDatabase为单例模式
 */
public class SQLiteUtil {
	private static SQLiteUtil dbUtil = null;
	private static SQLiteDatabase db = null;

	private SQLiteUtil(Context context) {
	}

	private static DbHelper dbHelper = null;

	/**
	 * Must run before either getter, since this is the only place that creates dbHelper.
	 */
	public static SQLiteUtil getInstance() {
		if (dbUtil == null) {
			dbUtil = new SQLiteUtil(HtAppcation.getInstance());
		}
		if (dbHelper == null) {
			dbHelper = new DbHelper(HtAppcation.getInstance());
		}
		return dbUtil;
	}

	/**
	 * 获得可读写模式 SQLiteDatabase对象
	 * 
	 * @return SQLiteDatabase对象
	 */
	public SQLiteDatabase getSqLiteDatabase() {
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * 获得可读的 SQLiteDatabase对象
	 * 
	 * @return SQLiteDatabase对象
	 */
	public SQLiteDatabase getSqLiteReadableDatabase() {
		// Shares the cached db with the writable getter, so whichever getter runs first decides
		// the object both return.
		if (db == null) {
			db = dbHelper.getReadableDatabase();
		}
		return db;
	}
}
