/*
 * Accepts a file name only if StringUtil.hasData approves it and it ends in xml, in any letter
 * case.
 */
package com.samsung.android.allshare.stack.upnp.util;

public final class FileUtil {
    public FileUtil() {
    }

    public static final boolean isXMLFileName(String filename) {
        return StringUtil.hasData(filename) && filename.toLowerCase().endsWith("xml");
    }
}
