// Stand-in for Baidu's location SDK, which no registry serves: only the members this app calls.
package com.baidu.location;

/**
 * Receives the fixes of a LocationClient, on the main thread.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    /**
     * A fix with nearby places. The stand-in client has no places and never calls it.
     */
    void onReceivePoi(BDLocation location);
}
