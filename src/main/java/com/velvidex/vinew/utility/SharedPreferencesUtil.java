/*
 * Persists the logged-in user's token and profile JSON, plus a set of selection values (types,
 * dates, keyword, repertory, stock-alert and VIP choices), in SharedPreferences, with one private
 * preferences file per value. Every save method opens its file, puts a single String under a fixed
 * key and commits at once. Every get method reads that key back with "" as the default. Every
 * clear method wipes the whole file. Only getUserInfo goes further, turning the stored JSON into a
 * UserLgnRgsInfo with Gson. The token, user, shop, product and push-id methods are static, while
 * the date, keyword, repertory, stock and VIP save and get methods need an instance; all clear
 * methods are static.
 */
package com.velvidex.vinew.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.MyLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

/**
 * 操作SharedPreferences
 * 保存 当前用户信息
 * 
 *
 */
public class SharedPreferencesUtil {

    /**
     * Each constant names a preferences file, not a key; the key inside the file is a separate
     * literal in each method, for example file "user_token" holds key "tokening". Renaming either
     * one changes where data is looked up, so values saved under the old name are no longer found.
     */
    private static final String USER_TOKEN = "user_token";
    private static final String USER_INFO_JSON = "user_info_json";
    private static final String PRODUCT_TYPE = "pdtype";
    private static final String SHOP_TYPE = "shoptype";
    private static final String PUSH_ID = "pushdata";
    private static final String START_DATE = "startdateTime";
    private static final String END_DATE = "endstateTime";
    private static final String KEY_WORD = "KeyWord";
    private static final String REPERTORY_ID = "RepertoryId";
    private static final String REPERTORY_NAME = "RepertoryName";
    private static final String REPERTORY_TYPE = "RepertoryType";
    private static final String STOCK_TYPE="StockType";
    private static final String STOCK_ALERT_REPERTORY_ID = "StockAlertRepertoryId";
    private static final String STOCK_ALERT_REPERTORY_NAME = "StockAlertRepertoryName";
    /**
     * The file is named "AllRepertoryName" but the key stored in it is "AllRepertory"; both texts
     * have to stay as they are for saved values to remain readable.
     */
    private static final String ALL_REPERTORY_NAME = "AllRepertoryName";
    private static final String VIP_REPERTORY_ID = "VipRepertoryId";
    private static final String VIP_REPERTORY_NAME = "VipRepertoryName";
    private static final String VIP_TYPE = "VipType";
    private static final String VIP_TYPE_VALUE ="VipTypeValue";
    private static final String VIP_BIRTHDAY_NUMBER_OF_DAY ="VIPBirthdayNumberOfDays";
    
	private static final String  NEARBY_DATA = "NearBy_Data";

	
	/**
     * 保存登录后得到的Token
     *
     * @param context
     * @param tokenvalue
     */
	public static void saveTokenValue(Context context,String tokenvalue){
		// MODE_PRIVATE keeps the file readable only by this app; the same name always opens the
		// same file, which is how getTokenValue finds this value.
		SharedPreferences preference = context.getSharedPreferences(USER_TOKEN,Context.MODE_PRIVATE);
        // Each call opens a fresh editor whose changes stay buffered until commit.
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("tokening", tokenvalue);
        // commit writes synchronously on the calling thread and returns a success boolean, which
        // is ignored here.
        editor.commit();
	}
	/**
     * 读取已经存储的token
     *
     * @param context
     * @return 当前存储的token
     */
	public static String getTokenValue(Context context){
		SharedPreferences preference = context.getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
        // Returns "" rather than null when no token has been saved or after clearToken.
        String tokenValue = preference.getString("tokening", "");
        return tokenValue;
	}
    /**
     * 清空token
     *
     * @param context
     */
    public static void clearToken(Context context) {
        SharedPreferences preference = context.getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // clear removes every key in the user_token file, not only "tokening"; since this class
        // writes nothing else there, the effect is to drop the token.
        editor.clear().commit();
    }
	
	/**
     * 保存当前成功登录的用户信息
     *
     * @param context
     * @param Userinfo
     */
    public static void saveUserInfo(Context context, String Userinfo) {
        // User info has its own file, apart from the token, so clearToken and clearUserInfo act
        // independently and removing both takes both calls.
        SharedPreferences preference = context.getSharedPreferences(USER_INFO_JSON, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Stores the raw string without checking it; only getUserInfo parses it later, so text
        // that is not valid UserLgnRgsInfo JSON shows up then as a null result.
        editor.putString("user_info", Userinfo);
        editor.commit();
    }
    /**
     * 获得用户成功登录成功后，保存的用户信息
     *
     * @param context
     * @return
     */
    public static UserLgnRgsInfo getUserInfo(Context context) {
        SharedPreferences preference = context.getSharedPreferences(USER_INFO_JSON, Context.MODE_PRIVATE);
        String userInfoJson = preference.getString("user_info", "");
        UserLgnRgsInfo userInfo = null;
        // getString returns "" when nothing was saved, so this test separates "never saved or
        // cleared" from stored data; for example, after clearUserInfo the else branch returns null
        // before Gson is touched.
        if (!userInfoJson.equals("")) {
            try {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass carries UserLgnRgsInfo as the target type for
                // Gson.
                userInfo = gson.fromJson(userInfoJson,
                        new TypeToken<UserLgnRgsInfo>() {
                        }.getType());
            } catch (JsonSyntaxException e) {

            }
        } else
            return null;
        // Null when nothing is stored or when the stored text fails to parse, because the caught
        // JsonSyntaxException leaves userInfo at its initial null.
        return userInfo;
    }

    /**
     * 清空当前的用户信息
     *
     * @param context
     */
    public static void clearUserInfo(Context context) {
        SharedPreferences preference = context.getSharedPreferences(USER_INFO_JSON, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Wipes the whole user_info_json file, after which getUserInfo returns null.
        editor.clear().commit();
    }

    /**
     * 保存服务类型
     *
     * @param context
     * @param pdTypeJson
     */
    public static void saveShopType(Context context, String pdTypeJson) {
        SharedPreferences preference = context.getSharedPreferences(SHOP_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Saving again overwrites the earlier value under the same key, since each file keeps a
        // single entry.
        editor.putString("shoptype", pdTypeJson);
        editor.commit();
    }

    /**
     * 读取已经存储的shoptype
     *
     * @param context
     * @return 当前存储的shoptype
     */
    public static String getShopType(Context context) {
        SharedPreferences preference = context.getSharedPreferences(SHOP_TYPE, Context.MODE_PRIVATE);
        String shopType = preference.getString("shoptype", "");
        // "" means nothing was saved or the value was cleared; a saved empty string cannot be told
        // apart from no value.
        return shopType;
    }

    /**
     * 清空shoptype
     *
     * @param context
     */
    public static void clearShopType(Context context) {
        SharedPreferences preference = context.getSharedPreferences(SHOP_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * 保存产品类型
     *
     * @param context
     * @param pdTypeJson
     */
    public static void saveProductype(Context context, String pdTypeJson) {
        SharedPreferences preference = context.getSharedPreferences(PRODUCT_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Nothing here parses pdTypeJson; it is stored and later returned as the same string.
        editor.putString("pdtype", pdTypeJson);
        editor.commit();
    }

    /**
     * 读取已经存储的pdtype
     *
     * @param context
     * @return 当前存储的
     */
    public static String getProductType(Context context) {
        // Reads the same file and key that saveProductype writes, despite the different spelling
        // of the two method names.
        SharedPreferences preference = context.getSharedPreferences(PRODUCT_TYPE, Context.MODE_PRIVATE);
        String productType = preference.getString("pdtype", "");
        return productType;
    }

    /**
     * 清空
     *
     * @param context
     */
    public static void clearProductType(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PRODUCT_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Like the other clear methods, this empties the file through the editor and commits at
        // once, so a following getProductType returns "".
        editor.clear().commit();
    }

    /**
     * 保存百度推送的推送id
     *
     * @param context
     * @param data 推送id
     */
    public static void saveBaiduPushId(Context context, String data) {
        SharedPreferences preference = context.getSharedPreferences(PUSH_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // The file is "pushdata" but the key is "pushid", the pair getBaiduPushId reads back.
        editor.putString("pushid", data);
        editor.commit();
    }

    /**
     * 读取已经存储的推送id
     *
     * @param context
     * @return 当前存储的pushid
     */
    public static String getBaiduPushId(Context context) {
        // Returns "" until saveBaiduPushId has run, so an empty result means no id was saved or it
        // was cleared.
        SharedPreferences preference = context.getSharedPreferences(PUSH_ID, Context.MODE_PRIVATE);
        String pushid = preference.getString("pushid", "");
        return pushid;
    }

    /**
     * 清空百度推送的推送id
     *
     * @param context
     */
    public static void clearBaiduPushId(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PUSH_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }

    /**
     * 保存开始时间
     *
     * @param context
     * @param date--开始时间
     */
    public  void saveStartDate(Context context, String date) {
        SharedPreferences preference = context.getSharedPreferences(START_DATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Passes the incoming date to MyLog under tag "life" before storing it; saveEndDate makes
        // no such call.
        MyLog.i("life", "date="+date);
        // The date is kept as the caller's string with no format check, so getStartDate returns
        // exactly the string given.
        editor.putString("startDate", date);
        editor.commit();
    }

    /**
     * 读取已经存储的startDate
     *
     * @param context
     * @return 当前存储的date
     */
    public  String getStartDate(Context context) {
        SharedPreferences preference = context.getSharedPreferences(START_DATE, Context.MODE_PRIVATE);
        // Needs an object of this class even though it reads no instance fields, while
        // clearStartDate is static.
        String data= preference.getString("startDate", "");
        return data;
    }

    /**
     * 清空保存的开始时间
     *
     * @param context
     */
    public static void clearStartDate(Context context) {
        SharedPreferences preference =  context.getSharedPreferences(START_DATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Static, so it runs without an instance, unlike saveStartDate and getStartDate.
        editor.clear().commit();
    }
    
    /**
     * 保存结束时间
     *
     * @param context
     * @param date--结束时间
     */
    public  void saveEndDate(Context context, String date) {
        SharedPreferences preference = context.getSharedPreferences(END_DATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Key "endDate" in file "endstateTime"; getEndDate and clearEndDate use the same file.
        editor.putString("endDate", date);
        editor.commit();
    }
    /**
     * 读取已经存储的endDate
     *
     * @param context
     * @return 当前存储的date
     */
    public  String getEndDate(Context context) {
    	SharedPreferences preference = context.getSharedPreferences(END_DATE, Context.MODE_PRIVATE);
    	String data = preference.getString("endDate", "");
    	return data;
    }
    /**
     * 清空保存的结束时间
     *
     * @param context
     */
    public static void clearEndDate(Context context) {
        // Empties only the END_DATE file; the start date is kept until clearStartDate runs.
        SharedPreferences preference = context.getSharedPreferences(END_DATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * 保存搜索的关键字
     *
     * @param context
     * @param keyword--关键字
     */
    public  void saveKeyword(Context context, String keyword) {
        SharedPreferences preference = context.getSharedPreferences(KEY_WORD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Per the SharedPreferences contract, putString with a null value removes the key, so
        // getKeyword would then return "".
        editor.putString("keyword", keyword);
        editor.commit();
    }
    /**
     * 读取已经存储的关键字
     *
     * @param context
     * @return 当前存储的关键字
     */
    public  String getKeyword(Context context) {
    	SharedPreferences preference = context.getSharedPreferences(KEY_WORD, Context.MODE_PRIVATE);
    	String keyword = preference.getString("keyword", "");
        return keyword;
    }
    /**
     * 清空保存的关键字
     * @param context
     */
    public static void clearKeyword(Context context) {
        SharedPreferences preference = context.getSharedPreferences(KEY_WORD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    /**
     * 保存仓库类型
     * @param context
     * @param repertorytype
     */
    public void saveRepertoryType(Context context,String repertorytype) {
        // Repertory type, id and name live in three separate files, so clearing one leaves the
        // other two untouched.
        SharedPreferences preference = context.getSharedPreferences(REPERTORY_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("repertorytype", repertorytype);
        editor.commit();
    }
   /**
    * 清除保存的仓库类型
    * @param context
    */
    public static void clearRepertoryType(Context context) {
        SharedPreferences preference = context.getSharedPreferences(REPERTORY_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * 获取保存的仓库类型
     *
     * @param context
     * @return 
     */
    public  String getRepertoryType(Context context) {
    	// Returns "" until saveRepertoryType has stored a value.
    	SharedPreferences preference = context.getSharedPreferences(REPERTORY_TYPE, Context.MODE_PRIVATE);
    	String type = preference.getString("repertorytype", "");
        return type;
    }
    /**
     * 保存商品ID
     * @param context
     * @param repertoryId
     */
    public void saveRepertoryId(Context context,String repertoryId) {
        SharedPreferences preference = context.getSharedPreferences(REPERTORY_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("repertoryId", repertoryId);
        // Key "repertoryId" in file "RepertoryId" is the pair shared with getRepertoryId and
        // clearRepertoryId.
        editor.commit();
    }
 /**
  * 清空保存的商品ID
  * @param context
  */
    public static void clearRepertoryId(Context context) {
        SharedPreferences preference = context.getSharedPreferences(REPERTORY_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * 获取保存的商品 ID
     *
     * @param context
     * @return 如果没有，返回空
     */
    public  String getRepertoryId(Context context) {
    	SharedPreferences preference = context.getSharedPreferences(REPERTORY_ID, Context.MODE_PRIVATE);
    	String repertoryId = preference.getString("repertoryId", "");
        return repertoryId;
    }
    /**
     * 保存商品名称
     * @param context
     * @param repertoryName
     */
    public void saveRepertoryName(Context context,String repertoryName) {
        SharedPreferences preference = context.getSharedPreferences(REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("repertoryName", repertoryName);
        editor.commit();
    }
    
    /**
     * Reads key "repertoryName" from the file written by saveRepertoryName and returns "" if it
     * was never saved or was cleared.
     */
    public  String getRepertoryName(Context context) {
    	SharedPreferences preference = context.getSharedPreferences(REPERTORY_NAME, Context.MODE_PRIVATE);
    	String repertoryName = preference.getString("repertoryName", "");
        return repertoryName;
    }
    
    /**
     * Static counterpart that empties the REPERTORY_NAME file.
     */
    public static void clearRepertoryName(Context context) {
        SharedPreferences preference = context.getSharedPreferences(REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * 保存库存类型
     * @param context
     * @param stocktype--库存类型
     */
    public void saveStockType(Context context, String stocktype) {
        // Stock type shares no file with the repertory values, so saving it leaves them unchanged.
        SharedPreferences preference = context.getSharedPreferences(STOCK_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("stocktype", stocktype);
        editor.commit();
    }
    /**
     * Returns the string that saveStockType stored under "stocktype", or "".
     */
    public String getStockType(Context context){
    	SharedPreferences preference = context.getSharedPreferences(STOCK_TYPE, Context.MODE_PRIVATE);
    	String stocktype = preference.getString("stocktype", "");
    	return stocktype;
    }
    /**
     * Empties the STOCK_TYPE file, after which getStockType returns "".
     */
    public static void clearStockType(Context context) {
        SharedPreferences preference = context.getSharedPreferences(STOCK_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
   //警告库存商品名称
    public void saveStockAlertRepertoryName(Context context, String StockAlertRepertoryName) {
        SharedPreferences preference = context.getSharedPreferences(STOCK_ALERT_REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("StockAlertRepertoryName", StockAlertRepertoryName);
        editor.commit();
    }
    /**
     * The key has the same text as the file name, "StockAlertRepertoryName", and "" comes back
     * when it is unset.
     */
    public String getStockAlertRepertoryName(Context context){
    	SharedPreferences preference = context.getSharedPreferences(STOCK_ALERT_REPERTORY_NAME, Context.MODE_PRIVATE);
    	String StockAlertRepertoryName = preference.getString("StockAlertRepertoryName", "");
    	return StockAlertRepertoryName;
    }
    public static void clearStockAlertRepertoryName(Context context) {
        SharedPreferences preference = context.getSharedPreferences(STOCK_ALERT_REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * Stored in file ALL_REPERTORY_NAME under key "AllRepertory", apart from the stock-alert name
     * and id files, so clearing one of these leaves the others intact.
     */
    public void saveStockAlertAllRepertory(Context context, String allRepertory) {
        SharedPreferences preference = context.getSharedPreferences(ALL_REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("AllRepertory", allRepertory);
        editor.commit();
    }
    public String getStockAlertAllRepertory(Context context){
    	SharedPreferences preference = context.getSharedPreferences(ALL_REPERTORY_NAME, Context.MODE_PRIVATE);
    	String StockAlertAllRepertory = preference.getString("AllRepertory", "");
    	return StockAlertAllRepertory;
    }
    public static void clearStockAlertAllRepertory(Context context) {
        SharedPreferences preference = context.getSharedPreferences(ALL_REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    
    
    
    /**
     * The stock-alert repertory id has its own file, apart from REPERTORY_ID, so this method and
     * saveRepertoryId never overwrite each other.
     */
    public void saveStockAlertRepertoryId(Context context, String StockAlertRepertoryId) {
        SharedPreferences preference = context.getSharedPreferences(STOCK_ALERT_REPERTORY_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("StockAlertRepertoryId", StockAlertRepertoryId);
        editor.commit();
    }
    /**
     * Reads "StockAlertRepertoryId" with "" as the default.
     */
    public String getStockAlertRepertoryId(Context context){
    	SharedPreferences preference = context.getSharedPreferences(STOCK_ALERT_REPERTORY_ID, Context.MODE_PRIVATE);
    	String StockAlertRepertoryId = preference.getString("StockAlertRepertoryId", "");
    	return StockAlertRepertoryId;
    }
    public static void clearStockAlertRepertoryId(Context context) {
        SharedPreferences preference = context.getSharedPreferences(STOCK_ALERT_REPERTORY_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * The VIP repertory name and id use their own files, kept apart from both the plain and the
     * stock-alert repertory values.
     */
    public void saveVipRepertoryName(Context context, String VipRepertoryName) {
        SharedPreferences preference = context.getSharedPreferences(VIP_REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("VipRepertoryName", VipRepertoryName);
        editor.commit();
    }
    public String getVipRepertoryName(Context context){
    	SharedPreferences preference = context.getSharedPreferences(VIP_REPERTORY_NAME, Context.MODE_PRIVATE);
    	String VipRepertoryName = preference.getString("VipRepertoryName", "");
    	return VipRepertoryName;
    }
    public static void clearVipRepertoryName(Context context) {
        SharedPreferences preference = context.getSharedPreferences(VIP_REPERTORY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }

    public void saveVipRepertoryId(Context context, String VipRepertoryId) {
        SharedPreferences preference = context.getSharedPreferences(VIP_REPERTORY_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("VipRepertoryId", VipRepertoryId);
        editor.commit();
    }
    public String getVipRepertoryId(Context context){
    	SharedPreferences preference = context.getSharedPreferences(VIP_REPERTORY_ID, Context.MODE_PRIVATE);
    	String VipRepertoryId = preference.getString("VipRepertoryId", "");
    	return VipRepertoryId;
    }
    public static void clearVipRepertoryId(Context context) {
        SharedPreferences preference = context.getSharedPreferences(VIP_REPERTORY_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
    
    /**
     * The day count is taken and stored as a String, not a number, so any parsing falls to the
     * caller and a non-numeric value is saved as is.
     */
    public void saveVIPBirthdayNumberofDays(Context context, String days) {
        SharedPreferences preference = context.getSharedPreferences(VIP_BIRTHDAY_NUMBER_OF_DAY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("days", days);
        editor.commit();
    }
    /**
     * Returns the stored count text or ""; "" is not a valid integer, so Integer.parseInt on an
     * unset value throws NumberFormatException unless the caller checks first.
     */
    public String getVIPBirthdayNumberofDays(Context context){
    	SharedPreferences preference = context.getSharedPreferences(VIP_BIRTHDAY_NUMBER_OF_DAY, Context.MODE_PRIVATE);
    	String days = preference.getString("days", "");
    	return days;
    }
    /**
     * Empties the VIPBirthdayNumberOfDays file, after which getVIPBirthdayNumberofDays returns "".
     */
    public static void clearVIPBirthdayNumberofDays(Context context) {
        SharedPreferences preference = context.getSharedPreferences(VIP_BIRTHDAY_NUMBER_OF_DAY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }
}
