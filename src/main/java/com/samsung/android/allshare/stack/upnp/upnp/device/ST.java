/*
 * Recognizes media renderer search targets by their URN prefix.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * Search targets (ST header of an M-SEARCH and of its responses).
 */
public class ST {
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";

    /**
     * A PMR device is read here as a media renderer: true for any version of
     * urn:schemas-upnp-org:device:MediaRenderer.
     */
    public static final boolean isPMRDevice(String value) {
        // The version after the last colon is not checked, so ":1" and ":2" both match; null gives
        // false, and case must match.
        return value != null && value.trim().startsWith(MEDIA_RENDERER);
    }
}
