/*
 * Keeps city rows in TbCity. update replaces rows by id inside one transaction, selectAll returns
 * every row in order, and getMaxVersion reports the highest stored version as text.
 */
package com.velvidex.vinew.database;

import android.database.Cursor;

import com.velvidex.vinew.bean.CityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市表 TbCity 的读写
 */
public class CityDAO {

	private static final String SQL_DELETE = "DELETE FROM [TbCity] WHERE [id]=?;";

	private static final String SQL_INSERT = "INSERT INTO [TbCity]([id],[province],[city],[province_first],[version])"
			+ " VALUES(?,?,?,?,?);";

	/** 按省份首字母排序，同一字母的城市相邻 */
	private static final String SQL_SELECT_ALL = "SELECT [id],[province],[city],[province_first],[version]"
			+ " FROM [TbCity] ORDER BY [province_first],[province],[city];";

	/**
	 * The cast makes MAX compare numbers: compared as text, "9" would beat "10", but as integers
	 * 10 is the maximum.
	 */
	private static final String SQL_SELECT_MAX_VERSION = "SELECT MAX(CAST([version] AS INTEGER)) FROM [TbCity];";

	private DatabaseProvider mDatabaseProvider;

	public CityDAO(DatabaseProvider databseProvider) {
		mDatabaseProvider = databseProvider;
	}

	/**
	 * 以 id 为键写入城市：已有的同 id 记录被替换。整批在一个事务里。
	 */
	public boolean update(List<CityInfo> items) {
		// Stays false if any statement throws, including the NullPointerException a null list
		// raises at the loop. An empty list commits nothing and returns true.
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			for (CityInfo item : items) {
				// Deleting first gives replace-by-id. If the list holds the same id twice, the
				// later entry is the one kept.
				mDatabaseProvider.execSQL(SQL_DELETE, item.getId());
				mDatabaseProvider.execSQL(SQL_INSERT, item.getId(), item.getProvince(), item.getCity(),
						item.getProvinceFirst(), item.getVersion());
			}
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike. Without setTransactionSuccessful, ending the
			// transaction rolls back every row of the batch.
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	public List<CityInfo> selectAll() {
		List<CityInfo> items = new ArrayList<CityInfo>();
		Cursor c = mDatabaseProvider.rawQuery(SQL_SELECT_ALL);
		while (c.moveToNext()) {
			CityInfo item = new CityInfo();
			item.setId(c.getString(0));
			item.setProvince(c.getString(1));
			item.setCity(c.getString(2));
			item.setProvinceFirst(c.getString(3));
			item.setVersion(c.getString(4));
			items.add(item);
		}
		c.close();
		return items;
	}

	/**
	 * 已存城市的最大版本号，表为空时为 "0"
	 */
	public String getMaxVersion() {
		int version = 0;
		Cursor c = mDatabaseProvider.rawQuery(SQL_SELECT_MAX_VERSION);
		// MAX yields one row even on an empty table; if no row came back, version stays 0.
		if (c.moveToNext()) {
			version = c.getInt(0);
		}
		c.close();
		return String.valueOf(version);
	}
}
