// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi;

import android.content.Context;

/**
 * The map engine. The stand-in map needs no network and checks no key, so init always succeeds
 * and the listener is kept but never told of an error.
 */
public class BMapManager {
    private String mKey;
    private MKGeneralListener mListener;

    /**
     * The context is not needed: the stand-in engine holds no resources.
     */
    public BMapManager(Context context) {
    }

    /**
     * Starts the engine with the given key. Calling it again replaces the key and the listener.
     *
     * @return true, since nothing here can fail
     */
    public boolean init(String strKey, MKGeneralListener listener) {
        mKey = strKey;
        mListener = listener;
        return true;
    }
}
