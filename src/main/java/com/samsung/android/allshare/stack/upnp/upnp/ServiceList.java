package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.allshare.stack.util.DLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ServiceList class is composed of serviceList tag elements and an element is
 * equal to each service included in upnp device
 */
public class ServiceList extends CopyOnWriteArrayList<Object> {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "ServiceList";
    public final static String ELEM_NAME = "serviceList";

    /**
     * Returns null, after logging, when index is out of range. A non-Service element still throws
     * ClassCastException, since the cast is outside the try.
     */
    public Service getService(int index) {
        Object ret = null;
        try {
            ret = get(index);
        }
        catch (Exception e) {
            DLog.w(TAG, "getService", "getService - Exception ", e);
        }
        return (Service) ret;
    }
}
