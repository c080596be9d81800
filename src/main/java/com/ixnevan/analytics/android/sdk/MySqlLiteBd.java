/*
 * Stores log records in table logdetails, each with an autoincrement id, the record text and a
 * send-failure count. selectSql reads the oldest record one at a time. deleteSql removes it after
 * a send, deleteErrorSql counts a failed send, and delete1000Sql empties the table once it holds
 * 1000 rows.
 */
package com.ixnevan.analytics.android.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * A SQLite queue of pending log records. Every method goes through the shared
 * IxneVanAPI.dbHelper rather than this instance.
 */
public class MySqlLiteBd extends SQLiteOpenHelper {
	private static final String DB_NAME = "yhxwfx456applog.db";
	private static final int DB_VERSION = 3;

	public MySqlLiteBd(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		String logSql = "CREATE TABLE logdetails(_id INTEGER PRIMARY KEY AUTOINCREMENT,loginfo TEXT,sendcount INTEGER)";
		sqLiteDatabase.execSQL(logSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}

	public void insertSql(String loginfo) {
		SQLiteDatabase dbwconn = IxneVanAPI.dbHelper.getWritableDatabase();

		try {
			// Each record starts with a failure count of 0.
			String log_sql = "insert into logdetails(loginfo, sendcount) values (?, '0')";
			dbwconn.execSQL(log_sql, new Object[]{loginfo});
		} catch (Exception e) {
			e.printStackTrace();
			dbwconn.close();
		}
	}

	/**
	 * Returns a map with "id" and "log" for the lowest id, or an empty map when the table is
	 * empty.
	 */
	public HashMap<String, String> selectSql() {
		SQLiteDatabase dbrconn = IxneVanAPI.dbHelper.getReadableDatabase();

		HashMap<String, String> loginfo = new HashMap<String, String>();
		try {
			String log_sql = "select _id, loginfo from logdetails order by _id asc limit 1";
			Cursor cursor = dbrconn.rawQuery(log_sql, null);
			if (cursor.moveToNext()) {
				loginfo.put("id", cursor.getString(cursor.getColumnIndex("_id")));
				loginfo.put("log", cursor.getString(cursor.getColumnIndex("loginfo")));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			dbrconn.close();
		}

		return loginfo;
	}

	public void deleteSql(String id) {
		SQLiteDatabase dbwconn = IxneVanAPI.dbHelper.getWritableDatabase();

		try {
			// An empty id changes nothing.
			if (!id.equals("")) {
				String log_sql = "delete from logdetails where _id = ?";
				dbwconn.execSQL(log_sql, new Object[]{id});
			}
		} catch (Exception e) {
			e.printStackTrace();
			dbwconn.close();
		}
	}
	public void deleteErrorSql(String id) {
		SQLiteDatabase dbwconn = IxneVanAPI.dbHelper.getWritableDatabase();

		try {
			if (!id.equals("")) {
				String log_sql = "update logdetails set sendcount = sendcount + 1 where _id = ?";
				dbwconn.execSQL(log_sql, new Object[]{id});
				// A record is removed on its third failure, as its count goes 0, 1, 2, then 3.
				log_sql = "delete from logdetails where sendcount >= 3";
				dbwconn.execSQL(log_sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dbwconn.close();
		}
	}

	public void delete1000Sql() {
		SQLiteDatabase dbrconn = IxneVanAPI.dbHelper.getReadableDatabase();
		SQLiteDatabase dbwconn = IxneVanAPI.dbHelper.getWritableDatabase();

		try {
			String log_sql = "select COUNT(_id) as allcount from logdetails";
			Cursor cursor = dbrconn.rawQuery(log_sql, null);
			if (cursor.moveToNext()) {
				int allcount = cursor.getInt(cursor.getColumnIndex("allcount"));
				if (allcount >= 1000) {
					// Every row inserted by insertSql has a count of 0 or more, so this clears the
					// whole queue rather than only the oldest rows.
					log_sql = "delete from logdetails where sendcount >= 0";
					dbwconn.execSQL(log_sql);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			dbrconn.close();
			dbwconn.close();
		}
	}
}
