/*
 * Wraps a Baidu LocationClient for a single listener. The constructor creates the client,
 * registers the listener and applies options, so start and stop act on an already configured
 * client. The static getDistance overloads return the distance in meters between two points
 * through DistanceUtil. Those taking degrees or microdegrees convert them to GeoPoint first.
 */
package com.velvidex.utility;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class LocUtility
{
    private Context mContext;
    private LocationClient mLocClient;
    private BDLocationListener mListener;

    public LocUtility(Context context, BDLocationListener listener)
    {
        mContext = context;
        mListener = listener;
        initLocClient();
    }

    private void initLocClient()
    {
        mLocClient = new LocationClient(mContext);
        mLocClient.registerLocationListener(mListener);
        setLocationOption();
    }

    /**
     * 开启本地定位
     */
    public void startLocClient()
    {
        if (null != mLocClient)
        {
            mLocClient.start();
        }
    }

    /**
     * 关闭地图定位
     */
    public void stopLocClient()
    {
        if (null != mLocClient)
        {
            mLocClient.stop();
        }
    }

    /**
     * Requests bd09ll coordinates, full address and POI extras, a scan span of 0 and no cached
     * results; because it is public, calling it again replaces the options on the existing client.
     */
    public void setLocationOption()
    {
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度,默认值gcj02
        option.setServiceName("com.baidu.location.service_v2.9");
        option.setPoiExtraInfo(true);
        option.setAddrType("all");
        option.setScanSpan(0);
        option.setPriority(2); // 网络定位优先
        option.disableCache(true);  //禁止启用缓存定位
        mLocClient.setLocOption(option);
    }

    // 获取两点的距离，单位 米
    public static double getDistance(GeoPoint p1, GeoPoint p2) {
        return DistanceUtil.getDistance(p1, p2);

    }
    
    // 获取两点的距离，单位 米
    public static double getDistance(double p1_lat, double p1_lon, double p2_lat, double p2_lon) {
        // Degrees are scaled to integer microdegrees and truncated toward zero, so 39.9154321
        // becomes 39915432.
        GeoPoint p1 = new GeoPoint((int) (p1_lat * 1E6), (int) (p1_lon * 1E6));
        GeoPoint p2 = new GeoPoint((int) (p2_lat * 1E6), (int) (p2_lon * 1E6));
        return DistanceUtil.getDistance(p1, p2);
    }
 
    /**
     * Expects coordinates already in microdegrees, which go to GeoPoint unchanged.
     */
    public static double getDistance(int p1_lat, int p1_lon, int p2_lat, int p2_lon) {
        GeoPoint p1 = new GeoPoint(p1_lat, p1_lon);
        GeoPoint p2 = new GeoPoint(p2_lat, p2_lon);
        return DistanceUtil.getDistance(p1, p2);
    }
}
