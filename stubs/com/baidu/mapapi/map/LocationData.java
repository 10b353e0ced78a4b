// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

/**
 * The user's position as shown by a MyLocationOverlay: degrees, accuracy radius in metres and
 * heading in degrees.
 */
public class LocationData {
    public double latitude;
    public double longitude;
    public float accuracy;
    public float direction;
}
