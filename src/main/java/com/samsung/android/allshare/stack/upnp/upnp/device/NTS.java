/*
 * Constants and null-tolerant tests for the NTS header of an SSDP NOTIFY.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * Values of the NTS header of an SSDP NOTIFY.
 */
public class NTS {
    public static final String ALIVE = "ssdp:alive";
    public static final String BYEBYE = "ssdp:byebye";

    public static final boolean isAlive(String value) {
        // Null gives false; surrounding spaces are trimmed, but case must match exactly.
        return value != null && value.trim().equals(ALIVE);
    }

    public static final boolean isByeBye(String value) {
        return value != null && value.trim().equals(BYEBYE);
    }
}
