/*
 * Keeps recommended products (sid, src and a timestamp) in the TbProduct table through a
 * DatabaseProvider, capped near the newest 40 rows. update replaces any row with the same sid,
 * inserts the new one and trims old rows in one transaction; selectAll and selectByLimit return
 * rows newest first, turning each cursor row into a ProductRecommend with pack. The create and
 * drop SQL constants are public so DatabseHelper can build and rebuild this table.
 */
package com.velvidex.vinew.database;

import android.database.Cursor;

import com.velvidex.vinew.bean.ProductInfo.ProductRecommend;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存产品的推荐信息
 * 
 */
public class ProductDAO {

    /** the name of table. */
    public static final String TABLE_NAME = "TbProduct";

    /** the support item of table. */
    public static final String ITEM_ID = "sid";
    public static final String ITEM_SRC = "src";
    public static final String ITEM_TIME = "stime";

    /** CREATE SQL. */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE [" + TABLE_NAME
            + "] ([" + ITEM_ID + "] TEXT NOT NULL, [" + ITEM_SRC + "] TEXT , ["
            + ITEM_TIME + "] DATETIME NOT NULL DEFAULT (DATETIME('NOW','LOCALTIME')));";

    /** DROP SQL. */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ["
            + TABLE_NAME + "];";

    /** SQL to insert. */
    private static final String SQL_INSERT = "INSERT INTO [" + TABLE_NAME + "]("
            + "[" + ITEM_ID + "]," + "[" + ITEM_SRC + "])" + " VALUES("
            + "?" + "," + "?"
            + ") ;";

    /** SQL to select. */
    private static final String SQL_SELECT_ALL = "SELECT [" + ITEM_ID + "], ["
            + ITEM_SRC + "], [" + ITEM_TIME + "]" + " FROM [" + TABLE_NAME
            + "]" + " ORDER BY ["+ ITEM_TIME + "] DESC;";

    /**
     * The LIMIT value is bound as a parameter, so the caller's string such as "10" picks how many
     * of the newest rows come back.
     */
    private static final String SQL_SELECT_BY_LIMIT = "SELECT [" + ITEM_ID
            + "], [" + ITEM_SRC + "], [" + ITEM_TIME + "]" + " FROM ["
            + TABLE_NAME + "]" + " ORDER BY ["+ITEM_TIME+"] DESC LIMIT " + "?" + ";";
    
    /**只保存最新的40条记录*/
    private static final int MAX_LIMIT =40;
    /**
     * Removes rows whose stime is not among the 40 newest stime values; stime has one-second
     * resolution, so rows sharing a kept timestamp all stay and more than 40 rows can remain.
     */
    private static final String SQL_DELETE_BY_LIMIT="DELETE FROM ["+TABLE_NAME+"] WHERE ["+ITEM_TIME+"]"
    		+" NOT IN (SELECT ["+ITEM_TIME+"] FROM ["+TABLE_NAME+"] ORDER BY ["+ITEM_TIME+"] DESC LIMIT "+String.valueOf(MAX_LIMIT)+")";
    /** Database provider. */
    private DatabaseProvider mDatabaseProvider;

    /**
     * Initial.
     * 
     * @param databseProvider
     */
    public ProductDAO(DatabaseProvider databseProvider) {
        mDatabaseProvider = databseProvider;
    }

    /**
     * Update product info in database.
     * 
     * @param product
     * @return
     */
    public boolean update(ProductRecommend product) {
        boolean result = false;
        // Delete, insert and trim are applied together or, on any failure, rolled back together.
        mDatabaseProvider.beginTransaction();
        try {
        	
        	// Deleting by sid first means each sid keeps a single row, and a repeated update
        	// refreshes its stime to now through the column default.
        	mDatabaseProvider.delete(TABLE_NAME, ITEM_ID + "=?", new String[]{product.getSid()});
            mDatabaseProvider.execSQL(SQL_INSERT,product.getSid(),product.getSrc());
            // Trimming after the insert counts the new row among the newest 40.
            mDatabaseProvider.execSQL(SQL_DELETE_BY_LIMIT);
            mDatabaseProvider.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            // Any exception, including a null product, leaves result false and the transaction
            // uncommitted.
            e.printStackTrace();
        } finally {
            mDatabaseProvider.endTransaction();
        }
        return result;
    }

    /**
     * Select all data form database.
     * 
     * @return
     */
    public List<ProductRecommend> selectAll() {
    	List<ProductRecommend> products = new ArrayList<ProductRecommend>();
        // Rows arrive newest first; each moveToNext puts the cursor on a row, so pack always
        // builds an item here.
        Cursor cursor = mDatabaseProvider.rawQuery(SQL_SELECT_ALL);
        while (cursor.moveToNext()) {
            products.add(pack(cursor));
        }
        cursor.close();
        return products;
    }

    public List<ProductRecommend> selectByLimit(String limit) {
        List<ProductRecommend> products = new ArrayList<ProductRecommend>();
        Cursor cursor = mDatabaseProvider.rawQuery(SQL_SELECT_BY_LIMIT, limit);
        while (cursor.moveToNext()) {
            products.add(pack(cursor));
        }
        cursor.close();
        return products;
    }

    /**
     * Pack the class form cursor.
     * 
     * @param cursor
     * @return
     */
    public ProductRecommend pack(Cursor cursor) {
    	// Returns null when the cursor is null or not positioned on a row, such as before the
    	// first or after the last.
    	ProductRecommend item = null;
		if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
			item = new ProductRecommend();
			// Each column is read in its own try so a failure on one field leaves only that field
			// unset while the others are still filled.
			try {
				item.setSid(cursor.getString(cursor.getColumnIndexOrThrow(ITEM_ID)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			try {
				item.setSrc(cursor.getString(cursor.getColumnIndex(ITEM_SRC)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			try {
				item.setStime(cursor.getString(cursor.getColumnIndex(ITEM_TIME)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

}
