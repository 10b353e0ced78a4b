/*
 * Creates and rebuilds the app's SQLite schema: a city table, a chat message table and the product
 * table whose SQL comes from ProductDAO. onCreate runs SQL_CREATE in order inside one transaction,
 * and onUpgrade drops all three tables and recreates them, so every stored row is discarded
 * whatever the two version numbers are. On an SQLException the error is logged, the transaction
 * ends without being marked successful and its statements roll back.
 */
package com.velvidex.vinew.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvidex.vinew.config.MyLog;

public class DatabseHelper extends SQLiteOpenHelper {
	/** 初始化数据库 */
	private final String[] SQL_CREATE = {
			"CREATE TABLE [TbCity] ([id] TEXT NOT NULL, [province] TEXT , [city] TEXT, [province_first] TEXT, [version] TEXT);",
			"CREATE TABLE [TbChatMessage] ([mid] TEXT NOT NULL, [mtime] DATETIME NOT NULL DEFAULT (DATETIME('NOW','LOCALTIME')),[muid] TEXT NOT NULL, [muurl] TEXT NOT NULL, [mgid] TEXT NOT NULL, [mgname] TEXT, [mfid] TEXT NOT NULL, [mfurl] TEXT NOT NULL, [mfmemo] TEXT, [mmsgtype] TEXT NOT NULL, [mmsgcontent] TEXT,[misfromme] INTEGER NOT NULL, [mhasreaded] INTEGER NOT NULL);",
			ProductDAO.SQL_CREATE_TABLE };

	/** 更新数据库 */
	private final String[] SQL_UPGRADE = { "DROP TABLE IF EXISTS [TbCity];",
			"DROP TABLE IF EXISTS [TbChatMessage];", ProductDAO.SQL_DROP_TABLE,
			"CREATE TABLE [TbCity] ([id] TEXT NOT NULL, [province] TEXT , [city] TEXT, [province_first] TEXT, [version] TEXT);",
			"CREATE TABLE [TbChatMessage] ([mid] TEXT NOT NULL, [mtime] DATETIME NOT NULL DEFAULT (DATETIME('NOW','LOCALTIME')),[muid] TEXT NOT NULL, [muurl] TEXT NOT NULL, [mgid] TEXT NOT NULL, [mgname] TEXT, [mfid] TEXT NOT NULL, [mfurl] TEXT NOT NULL, [mfmemo] TEXT, [mmsgtype] TEXT NOT NULL, [mmsgcontent] TEXT,[misfromme] INTEGER NOT NULL, [mhasreaded] INTEGER NOT NULL);",
			ProductDAO.SQL_CREATE_TABLE };

	public DatabseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (db == null) {
			throw new NullPointerException();
		}

		// One transaction covers all CREATE statements, so a failure partway leaves none of them
		// applied; the exception is logged and not rethrown to the caller.
		db.beginTransaction();
		try {
			for (String sql : SQL_CREATE) {
				MyLog.syso(sql);
				db.execSQL(sql);
			}

			// Reached only when every statement ran; skipping it makes endTransaction roll the
			// work back.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			MyLog.e("DatabaseCreater", "Datebase create error.");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (db == null)
			throw new NullPointerException();

		db.beginTransaction();
		try {
			// Drops come before creates so each CREATE TABLE finds no existing table; oldVersion
			// and newVersion are not consulted.
			for (String sql : SQL_UPGRADE)
				db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			MyLog.e("DatabaseUpgrade", "Datebase upgrade error.");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

}
