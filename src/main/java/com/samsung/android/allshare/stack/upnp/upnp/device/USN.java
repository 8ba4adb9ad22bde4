/*
 * Extracts the UDN from the value of a USN header.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * A USN is the device's UDN, alone or followed by "::" and a type ("uuid:X::upnp:rootdevice").
 */
public class USN {

    /**
     * The UDN part of a USN: "uuid:X::urn:..." and the bare UDN "uuid:X" both give "uuid:X".
     * Null gives "".
     */
    public static final String getUUID(String usn) {
        if (usn == null) {
            return "";
        }
        String value = usn.trim();
        // The first "::" splits, so "uuid:X::urn:schemas-upnp-org:service:AVTransport:1" gives
        // "uuid:X". A single colon, as in "uuid:X", does not split.
        int idx = value.indexOf("::");
        if (idx < 0) {
            return value;
        }
        return value.substring(0, idx);
    }
}
