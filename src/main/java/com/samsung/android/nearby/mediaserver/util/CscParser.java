/*
 * Reads the device's sales code from a fixed file. getSalesCode first checks that the file is
 * readable, then reads only its first line. Every failure path returns null, so callers only need
 * to handle null.
 */
package com.samsung.android.nearby.mediaserver.util;

import com.samsung.android.allshare.stack.util.DLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device's sales code from its sales-code file.
 */
public class CscParser {
    private static final String TAG = "CscParser";

    private static final String SALES_CODE_PATH = "/efs/imei/mps_code.dat";

    /**
     * Returns the first line of the sales-code file, trimmed. Null where the file is missing or
     * cannot be read; never throws.
     */
    public static String getSalesCode() {
        File file = new File(SALES_CODE_PATH);
        try {
            // A missing or unreadable file returns null without logging; only a failure after this
            // check is logged.
            if (!file.canRead()) {
                return null;
            }
            // try-with-resources closes the reader on both the return path and the exception path.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                // An empty file gives null from readLine. A blank first line gives "", not null.
                return line == null ? null : line.trim();
            }
        } catch (IOException | SecurityException e) {
            DLog.w(TAG, "getSalesCode", "cannot read " + SALES_CODE_PATH, e);
            return null;
        }
    }
}
