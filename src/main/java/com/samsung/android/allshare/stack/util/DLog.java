/*
 * Writes log lines under one fixed tag, prefixing each message with the class and function name. A
 * call is dropped when its severity threshold is above the level set by setLogLevel, and the
 * default lets every level through. It also holds regex checks that tell IPv4 and IPv6 address
 * strings apart, and a helper that dumps the heap to a fixed file in external storage.
 */
package com.samsung.android.allshare.stack.util;

import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * <code>DLog</code> prints the Log at the debug level set.this is the log we
 * need in the whole framework.
 */
public class DLog {
    private static final String TAG = "AllShare(ASF-DMSLIB)";
    
    /**
     * A higher number is more verbose: a call prints only when debugLevel is at least its own
     * threshold, so 0 silences everything.
     */
    private static final int LEVEL_OFF = 0;
    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_WARNING = 2;
    private static final int LEVEL_INFO = 3;
    private static final int LEVEL_DEBUG = 4;
    private static final int LEVEL_ALL = 9;

    /**
     * Static and unsynchronized, and shared by all callers; it starts at 9, so verbose output
     * prints.
     */
    private static int debugLevel = LEVEL_ALL;

    public static final void setLogLevel(int level) {
        debugLevel = level;
    }

    /**
     * Verbose needs the full level 9; with debugLevel set to 4, v is dropped while d still prints.
     */
    public static final void v(String className, String functionName, String msg) {
        if (debugLevel >= LEVEL_ALL)
            Log.v(TAG, className + "." + functionName + " - " + msg);
    }

    public static final void d(String className, String functionName, String msg) {
        if (debugLevel >= LEVEL_DEBUG)
            Log.d(TAG, className + "." + functionName + " - " + msg);
    }

    public static final void i(String className, String functionName, String msg) {
        if (debugLevel >= LEVEL_INFO)
            Log.i(TAG, className + "." + functionName + " - " + msg);
    }

    public static final void w(String className, String functionName, String msg) {
        if (debugLevel >= LEVEL_WARNING)
            Log.w(TAG, className + "." + functionName + " - " + msg);
    }

    /**
     * These overloads pass the throwable on, so its stack trace reaches the log.
     */
    public static final void w(String className, String functionName, String msg, Exception ex) {
        if (debugLevel >= LEVEL_WARNING)
            Log.w(TAG, className + "." + functionName + " - " + msg, ex);
    }

    public static final void w(String className, String functionName, String msg, Error e) {
        if (debugLevel >= LEVEL_WARNING)
            Log.w(TAG, className + "." + functionName + " - " + msg, e);
    }

    public static final void e(String className, String functionName, String msg) {
        if (debugLevel >= LEVEL_ERROR)
            Log.e(TAG, className + "." + functionName + " - " + msg);
    }

    public static final void e(String className, String functionName, String msg, Exception ex) {
        if (debugLevel >= LEVEL_ERROR)
            Log.e(TAG, className + "." + functionName + " - " + msg, ex);
    }


    public static class AddressChecker {
        /**
         * Each octet allows 0 to 255 as 25x, 2[0-4]x, or up to three digits beginning 0 or 1, so
         * 256 fails and 010 matches.
         */
        private static final Pattern IPV4_PATTERN = Pattern.compile("(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}");
        /**
         * Full form only: exactly eight groups of one to four hex digits, with no '::'.
         */
        private static final Pattern IPV6_STD_PATTERN = Pattern.compile("(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}");
        /**
         * Compressed form with one '::', where each side holds colon-separated groups or nothing,
         * e.g. '::1' or 'fe80::1'.
         */
        private static final Pattern IPV6_HEXCOMP_PATTERN = Pattern.compile("((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)");

        /**
         * matches() requires the whole string to fit, so trailing text such as a port makes it
         * false.
         */
        public static boolean isIPv4Address(final String input) {
            return IPV4_PATTERN.matcher(input).matches();
        }

        private static boolean isIPv6StdAddress(final String input) {
            return IPV6_STD_PATTERN.matcher(input).matches();
        }

        private static boolean isIPv6HexCompAddress(final String input) {
            return IPV6_HEXCOMP_PATTERN.matcher(input).matches();
        }

        public static boolean isIPv6Address(final String input) {
            return isIPv6StdAddress(input) || isIPv6HexCompAddress(input);
        }

    }

    // Dumps the heap to a file in the external storage area of the package.
    public static void dumpLog() {
        String dumpLogPath;
        try {
            dumpLogPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/com.samsung.android.allshare/allshare_log.hprof";
            // Writes an hprof heap snapshot; an IOException is printed and not rethrown.
            Debug.dumpHprofData(dumpLogPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
