/*
 * Builds and shows a non-cancelable alert explaining that a permission is needed, for the case
 * where the system will no longer prompt for it. The message names the application and the
 * permission's group, resolved through RuntimePermissionUtils. The positive button opens the
 * system app-permissions screen for this package and closes the dialog. The negative button
 * finishes the hosting activity, except when the permission is fine location. The caller keeps the
 * instance so that dismissDialog can close it later.
 */
package com.samsung.android.nearby.mediaserver.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.nearby.mediaserver.R;
import com.samsung.android.nearby.mediaserver.util.RuntimePermissionUtils;

import java.util.Arrays;

/**
 * This class is to show rationale dialog if the user denied permission request.
 *
 */
public class PermissionsRequestRationaleDialog {
    private static final String TAG = "PermissionsRequestDialog";

    /**
     * Intent action and extra key used to open the system's per-app permission screen for the
     * package named in the extra.
     */
    private static final String ACTION_MANAGE_APP_PERMISSIONS =
            "android.intent.action.MANAGE_APP_PERMISSIONS";

    private static final String EXTRA_PACKAGE_NAME = "android.intent.extra.PACKAGE_NAME";

    private Context mContext = null;
    private AlertDialog mPermissionDialog = null;
    private String mPermission = "";

    public PermissionsRequestRationaleDialog(Context context, String permission) {
        mContext = context;
        mPermission = permission;
    }

    public void showPermissionRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(getMessage());
        // With cancelling off, back or an outside tap cannot close it, so the user must choose one
        // of the two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(mContext.getResources().getString(R.string.settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ACTION_MANAGE_APP_PERMISSIONS);
                        // Starting an activity from a context that is not an Activity requires
                        // this flag.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(EXTRA_PACKAGE_NAME, mContext.getPackageName());

                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // If nothing handles the action, the failure is only logged and the
                            // dialog is still dismissed below.
                            Log.e(TAG, "Activity not found", e);
                        }
                        dismissDialog();
                    }
                });

        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Casting to Activity means the constructor's context must be an Activity
                        // whenever the permission is not fine location; for fine location the host
                        // stays open.
                        if (!Manifest.permission.ACCESS_FINE_LOCATION.equals(mPermission)) {
                            ((Activity) mContext).finish();
                        }
                    }
                });

        mPermissionDialog = builder.create();
        mPermissionDialog.show();
    }

    /**
     * Does nothing if the dialog was never shown or is already closed, so callers may invoke it
     * unconditionally.
     */
    public void dismissDialog() {
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
        }
    }

    /**
     * Example: READ_PHONE_STATE matches the phone array, so the label of its permission group
     * fills the message; a permission in neither array gets the "unknown" string instead.
     */
    private String getMessage() {
        String applicationName = mContext.getResources().getString(R.string.app_name);
        String permission = "";
        if (Arrays.asList(RuntimePermissionUtils.REQUIRED_PERMISSION_STORAGE).contains(mPermission)) {
            permission = RuntimePermissionUtils.getPermissionGroupString(mContext,
                    RuntimePermissionUtils.REQUIRED_PERMISSION_STORAGE[0]);
        } else if (Arrays.asList(RuntimePermissionUtils.REQUIRED_PERMISSION_PHONE).contains(mPermission)) {
            permission = RuntimePermissionUtils.getPermissionGroupString(mContext,
                    RuntimePermissionUtils.REQUIRED_PERMISSION_PHONE[0]);
        } else {
            permission = mContext.getResources().getString(R.string.unknown);
        }

        return mContext.getResources().getString(R.string.request_permission_rationale,
                applicationName, permission);
    }
}
