/*
 * Provides a null-safe check for whether a string is non-empty.
 */
package com.samsung.android.allshare.stack.upnp.util;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * True for a non-null string with at least one character.
     */
    public static final boolean hasData(String value) {
        // Returns false for both null and "".
        return value != null && value.length() > 0;
    }
}
