/*
 * A constant and a test for the MAN header of an SSDP M-SEARCH.
 */
package com.samsung.android.allshare.stack.upnp.upnp.device;

/**
 * Values of the MAN header. The UPnP architecture writes it with the quotes.
 */
public class MAN {
    public static final String DISCOVER = "\"ssdp:discover\"";

    /**
     * True for "ssdp:discover", with or without the quotes.
     */
    public static final boolean isDiscover(String value) {
        if (value == null) {
            return false;
        }
        // Surrounding spaces and every quote are dropped, then the comparison is case-sensitive: "
        // ssdp:discover " matches, "SSDP:DISCOVER" does not.
        return value.trim().replace("\"", "").equals("ssdp:discover");
    }
}
