/*
 * Creates and empties directories, requiring cache paths to lie under the package's
 * external-storage folder. The public methods trim and normalize the path, then either create it
 * one component at a time from the root or delete its contents depth-first. They are synchronized
 * on the class, so these calls never interleave.
 */
package com.samsung.android.allshare.stack.util;

import android.os.Environment;

import java.io.File;

/**
 * This util class is for creating and clearing the cache folder path
 * in application storage area. 
 * 
 */
public class PathUtil {
    private static final String MTAG = "PathUtil";

    /**
     * Computed once when the class loads; the cache methods reject any normalized path that does
     * not start with it.
     */
    private static final String PREFIX = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.samsung.android.allshare";

    /**
     * True when the directory now exists; a plain file already at that path gives false.
     */
    private static boolean createPath(String dir) {
        File dirPath = new File(dir);
        if (!dirPath.exists()) {
            return dirPath.mkdir();
        } else
            return dirPath.isDirectory();
    }

    private static boolean createPathRecursively(String dir) {
        // Splitting '/a//b' gives empty pieces that are skipped, so '/a' and then '/a/b' are
        // created.
        String[] dirArray = dir.split("\\/");
        StringBuilder sb = new StringBuilder();
        for (String subdir : dirArray) {
            if (subdir.length() != 0) {
                sb.append("/");
                sb.append(subdir);
                if (!createPath(sb.toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void clearPathRecursively(String dir) {
        File dirPath = new File(dir);
        File[] filelist = dirPath.listFiles();
        if (filelist == null || filelist.length <= 0)
            return;
        // Subdirectories are emptied before delete is called on them, because a directory deletes
        // only when empty; the starting directory itself is kept.
        for (File item : filelist) {
            if (item.isDirectory()) {
                clearPathRecursively(item.toString());
            }
            try {
				item.delete();
			} catch (Exception e) {
				DLog.d(MTAG,"clearPathRecursively", "clearPathRecursively fail file delete");
			}
        }
    }

    private static String formatPath(String path) {
        String formatedPath = path;
        // Example: 'mnt\sdcard\x' becomes '/mnt/sdcard/x', and cutting four characters leaves
        // '/sdcard/x'.
        formatedPath = formatedPath.replace('\\', '/');
        if (!formatedPath.startsWith("/")) {
            formatedPath = "/" + formatedPath;
        }

        if (formatedPath.startsWith("/mnt")) {
            formatedPath = formatedPath.substring(4);
        }
        return formatedPath;
    }

    public static synchronized boolean createCachePath(String path) {
        if (path == null || path.trim().length() == 0) {
            return false;
        }
        path = formatPath(path.trim());
        if (!path.startsWith(PREFIX)) {
            DLog.d(MTAG, "createCachePath", "Cache location prefix mismatch.");
            return false;
        }
        return createPathRecursively(path);
    }

    public static synchronized void clearCachePath(String path) {
        if (path == null || path.trim().length() == 0) {
            return;
        }
        path = formatPath(path.trim());
        if (!path.startsWith(PREFIX)) {
            DLog.d(MTAG, "clearCachePath", "Cache location prefix mismatch.");
            return;
        }
        clearPathRecursively(path);
    }

    /**
     * Creates the given directory path recursively.
     */
    public static synchronized boolean mkdir (String path) {
        if (path == null || path.trim().length() == 0) {
            return false;
        }
        // Unlike createCachePath, no prefix check is made here.
        path = formatPath(path.trim());
        return createPathRecursively(path);
    }
}
