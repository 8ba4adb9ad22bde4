/*
 * Holds the permission lists the media server needs and the helpers that check, track and describe
 * them. Grant checks go through Context.checkSelfPermission and skip null entries. Whether a
 * permission was ever asked for is kept as a boolean in the default shared preferences, keyed by
 * the permission name. A permission's user-facing group label is looked up through the
 * PackageManager.
 */
package com.samsung.android.nearby.mediaserver.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.preference.PreferenceManager;

import com.samsung.android.allshare.stack.util.DLog;

import java.util.ArrayList;

public class RuntimePermissionUtils {
    private static final String TAG = "RuntimePermissionUtils";

    /**
     * The storage and phone arrays hold one entry each; the dialog tests membership in them to
     * choose which group label to show.
     */
    public static final String[] REQUIRED_PERMISSION_FOR_DMS_START = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE };

    public static final String[] REQUIRED_PERMISSION_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] REQUIRED_PERMISSION_PHONE = {
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Intent extra key under which the activity expects its String[] of permissions.
     */
    public static final String KEY_REQUESTED_PERMISSION_LIST = "permission_list";

    /**
     * Returns false at the first non-null permission that is not granted, and true otherwise, so
     * an empty or all-null array counts as enabled. A null entry also logs the whole array.
     */
    public static boolean isRequiredPermissionEnabled(Context context, String[] required_permissions) {
        DLog.i(TAG, "isRequiredPermissionEnabled", "isRequiredPermissionEnabled before");
        for(String permission : required_permissions){
            DLog.i(TAG, "isRequiredPermissionEnabled", "isRequiredPermissionEnabled after");
            if (permission == null) {
                DLog.i(TAG, "isRequiredPermissionEnabled", "permission is null");
                for (int i = 0; i < required_permissions.length; i++) {
                    DLog.i(TAG, "isRequiredPermissionEnabled","permission["+i+"] :"+required_permissions[i]);
                }
            }
            if(permission != null && context.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps input order and skips null entries, so the first element is the first missing
     * permission the caller listed.
     */
    public static ArrayList<String> getDisabledPermissionList(Context context, String[] required_permissions) {
        ArrayList<String> requestPermissionsList = new ArrayList<String>();

        for(String permission : required_permissions) {
            if(permission != null && context.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED)
                requestPermissionsList.add(permission);
        }
        return requestPermissionsList;
    }

    public static void setPermissionRequested(String permission, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flag is already readable on the next
        // isPermissionAlreadyRequested call.
        prefs.edit().putBoolean(permission, true).commit();
    }

    public static boolean isPermissionAlreadyRequested(String permission, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Permissions never recorded default to false.
        return prefs.getBoolean(permission, false);
    }

    /**
     * Resolves permission to group to group label resource, for example WRITE_EXTERNAL_STORAGE to
     * the label of its group.
     */
    public static String getPermissionGroupString(Context context, String requestedPermission){
        PackageManager packageManager;
        String permissionGroupString = null;
        try {
            packageManager = context.getPackageManager();
            if(packageManager != null) {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(requestedPermission, PackageManager.GET_PERMISSIONS);
                PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_PERMISSIONS);
                permissionGroupString = context.getResources().getString(permissionGroupInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package manager is unavailable or the name lookup throws
        // NameNotFoundException.
        return permissionGroupString;
    }
}
