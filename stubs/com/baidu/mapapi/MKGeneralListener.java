// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi;

/**
 * Receives the map engine's general errors: network state and key permission.
 */
public interface MKGeneralListener {
    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}
