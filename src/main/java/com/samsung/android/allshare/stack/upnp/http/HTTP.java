/*
 * Holds shared HTTP constants and builds the agent string from system properties plus a device
 * name that callers set for the whole process. Both methods synchronize on the class, so the name
 * is always read consistently.
 */
package com.samsung.android.allshare.stack.upnp.http;

import com.samsung.android.allshare.stack.upnp.util.StringUtil;

/**
 * HTTP constants and the User-Agent value, "OS/version UPnP/1.0 DLNADOC/1.50" followed by the
 * device name once one is set.
 */
public class HTTP {
    public static final String VERSION = "1.1";
    public static final String CRLF = "\r\n";

    private static String mDeviceName = null;

    private HTTP() {
    }

    public static synchronized void setDeviceName(String name) {
        mDeviceName = name;
    }

    /**
     * Never null.
     */
    public static synchronized String getUserAgentValue() {
        // Spaces become underscores so that each part stays one token; for example, an os.version
        // of "4.19 rc" gives "4.19_rc".
        String value = System.getProperty("os.name", "Linux").replace(' ', '_') + "/"
                + System.getProperty("os.version", "1.0").replace(' ', '_') + " UPnP/1.0 DLNADOC/1.50";
        if (StringUtil.hasData(mDeviceName)) {
            value += " " + mDeviceName;
        }
        return value;
    }
}
