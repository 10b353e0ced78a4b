/*
 * Wraps the SQLite database that DatabseHelper opens, and every call fetches the writable database
 * from the helper afresh. Transactions must run begin, setTransactionSuccessful, end in that
 * order. The lock is advisory: only callers that ask lock() are kept apart, and no database method
 * checks it.
 */
package com.velvidex.vinew.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库访问入口：持有 DatabseHelper 打开的数据库，提供事务、execSQL 与查询，
 * 以及按持有者加锁，让后台线程的批量写入彼此错开。
 */
public class DatabaseProvider {

	private static final String DATABASE_NAME = "vinew.db";
	private static final int DATABASE_VERSION = 1;

	private final DatabseHelper mHelper;
	/**
	 * Owner of the lock, compared by identity; null means the lock is free. There is no hold
	 * count, so an owner that locks twice is freed by a single unlock.
	 */
	private Object mLockOwner = null;

	public DatabaseProvider(Context context) {
		mHelper = new DatabseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 加锁；锁空闲或已被同一持有者持有时返回 true
	 */
	public synchronized boolean lock(Object owner) {
		// Compared with ==, so an equal but distinct object does not count as the same owner.
		if (mLockOwner == null || mLockOwner == owner) {
			mLockOwner = owner;
			return true;
		}
		return false;
	}

	/**
	 * 只有持有者本人能解锁
	 */
	public synchronized void unlock(Object owner) {
		if (mLockOwner == owner) {
			mLockOwner = null;
		}
	}

	private SQLiteDatabase getDatabase() {
		return mHelper.getWritableDatabase();
	}

	public void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		getDatabase().endTransaction();
	}

	public void execSQL(String sql, Object... args) {
		getDatabase().execSQL(sql, args);
	}

	public Cursor rawQuery(String sql, String... args) {
		return getDatabase().rawQuery(sql, args);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getDatabase().delete(table, whereClause, whereArgs);
	}
}
