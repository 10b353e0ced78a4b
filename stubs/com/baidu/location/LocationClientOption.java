// Stand-in for Baidu's location SDK, which no registry serves: only the members this app calls.
package com.baidu.location;

/**
 * Settings of a LocationClient. The stand-in client uses only the scan span; the other values are
 * kept as given (the fix from the setting is already in the caller's coordinates, has no address
 * or places, and is never cached).
 */
public class LocationClientOption {
    String coorType;
    String serviceName;
    boolean poiExtraInfo;
    String addrType;
    int scanSpan;
    int priority;
    boolean cacheDisabled;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setPoiExtraInfo(boolean poiExtraInfo) {
        this.poiExtraInfo = poiExtraInfo;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    /**
     * Milliseconds between fixes while started; below 1000 (e.g. 0) means a single fix per start.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void disableCache(boolean disable) {
        this.cacheDisabled = disable;
    }
}
