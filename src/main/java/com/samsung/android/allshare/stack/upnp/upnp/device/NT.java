package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * Values of the NT header of an SSDP NOTIFY.
 */
public class NT {
    /**
     * A PMR device is read here as a media renderer: true for any version of
     * urn:schemas-upnp-org:device:MediaRenderer.
     */
    public static final boolean isPMRDevice(String value) {
        return value != null && value.trim().startsWith(ST.MEDIA_RENDERER);
    }
}
