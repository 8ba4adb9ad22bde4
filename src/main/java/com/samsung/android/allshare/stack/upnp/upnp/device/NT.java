/*
 * Tests the NT header of a NOTIFY by delegating to the search-target test in ST.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * Values of the NT header of an SSDP NOTIFY.
 */
public class NT {
    /**
     * The same test as ST.isPMRDevice.
     */
    public static final boolean isPMRDevice(String value) {
        return ST.isPMRDevice(value);
    }
}
