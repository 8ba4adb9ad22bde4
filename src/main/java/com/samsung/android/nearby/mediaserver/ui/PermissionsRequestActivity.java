/*
 * Asks the user for whichever runtime permissions passed in the launching intent are still
 * missing, and then starts the media server service. Each time the activity resumes, it recomputes
 * the missing permissions from their current grant state. If the first missing permission was
 * asked for before and the system no longer offers its prompt, the activity shows a rationale
 * dialog that points the user to the settings screen. Otherwise it records every missing
 * permission as asked and makes the system request. The service starts only when the result grants
 * every permission.
 */
package com.samsung.android.nearby.mediaserver.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.samsung.android.allshare.stack.util.DLog;
import com.samsung.android.nearby.mediaserver.DMSAutoStartEnabler;
import com.samsung.android.nearby.mediaserver.util.RuntimePermissionUtils;

import java.util.ArrayList;

/**
 * This class is to request RuntimePermission
 *
 */
public class PermissionsRequestActivity extends Activity {
    private static final String TAG = "PermissionsRequestActivity";
    private static final int REQUEST_PERMISSION_CODE_ON_LAUNCH = 101;

    /**
     * Extras of the launching intent, read once in onCreate and used again on every resume.
     */
    private Bundle mExtras = null;
    private ArrayList<String> mRequestPermissionsList = new ArrayList<String>();
    PermissionsRequestRationaleDialog mDialog = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExtras = this.getIntent().getExtras();
        DLog.i(TAG, "PermisionRequestActivity", "OnCreate Start");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DLog.i(TAG, "PermisionRequestActivity", "onResume Start");
        // The intent must carry a String[] under KEY_REQUESTED_PERMISSION_LIST.
        String[] requestedPermission = (String[])mExtras.get(RuntimePermissionUtils.KEY_REQUESTED_PERMISSION_LIST);

        // The list is rebuilt on every resume, so permissions granted meanwhile drop out of it,
        // and an empty list finishes the activity.
        mRequestPermissionsList = RuntimePermissionUtils.getDisabledPermissionList(this, requestedPermission);

        if(mRequestPermissionsList.size() > 0){
            // Already asked once and the system will not show the prompt again: point the user to settings
            if(RuntimePermissionUtils.isPermissionAlreadyRequested(mRequestPermissionsList.get(0), this)
                    && !(shouldShowRequestPermissionRationale(mRequestPermissionsList.get(0)))){
                // A later resume would otherwise stack a second dialog over the first.
                if(mDialog != null){
                    mDialog.dismissDialog();
                }
                mDialog = new PermissionsRequestRationaleDialog(this,mRequestPermissionsList.get(0));
                mDialog.showPermissionRationaleDialog();
            } else {
                for(String permission : mRequestPermissionsList){
                    // The flag is written before asking, because
                    // shouldShowRequestPermissionRationale is also false for a permission never
                    // asked, so only this stored flag tells the two cases apart.
                    if(!RuntimePermissionUtils.isPermissionAlreadyRequested(permission, this)){
                        RuntimePermissionUtils.setPermissionRequested(permission, this);
                    }
                }
                requestPermissions(
                        mRequestPermissionsList.toArray(new String[mRequestPermissionsList.size()]),
                        REQUEST_PERMISSION_CODE_ON_LAUNCH);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_ON_LAUNCH: {
                // If request is cancelled, the result arrays are empty: nothing was granted.
                if (grantResults.length == 0) {
                    finish();
                    return;
                }
                // grantResults matches permissions index by index, so one denial at any index
                // stops the start.
                for (int i=0; i<permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // A permission was denied; give up.
                        finish();
                        return;
                    }
                }

                // All permissions granted; start the media server.
                Intent intent = new Intent(this, DMSAutoStartEnabler.class);
                startService(intent);
            }

        }
    }
}
