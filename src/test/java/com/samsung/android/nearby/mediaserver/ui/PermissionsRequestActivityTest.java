/*
 * Checks the activity that asks for the permissions listed in its intent extra. When some are
 * missing, it requests them. If every result is granted, it starts the DMSAutoStartEnabler service
 * and stays open. Any denial finishes it without starting anything. With nothing missing it
 * finishes at once. A permission already marked as requested before leads to a rationale dialog
 * instead of a system request.
 */
package com.samsung.android.nearby.mediaserver.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.nearby.mediaserver.DMSAutoStartEnabler;
import com.samsung.android.nearby.mediaserver.util.RuntimePermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRequestActivityTest {
    /**
     * The permission list required for server start is used both as the intent extra and as the
     * expected request.
     */
    private static final String[] NEEDED = RuntimePermissionUtils.REQUIRED_PERMISSION_FOR_DMS_START;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * The same application is used for launching, granting permissions and reading started
     * services, so the test sees what the activity did.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private PermissionsRequestActivity launch() {
        Intent intent = new Intent(mApp, PermissionsRequestActivity.class)
                .putExtra(RuntimePermissionUtils.KEY_REQUESTED_PERMISSION_LIST, NEEDED);
        // setup() runs onCreate through onResume, where the request, the rationale or the
        // immediate finish happens.
        return Robolectric.buildActivity(PermissionsRequestActivity.class, intent).setup().get();
    }

    @Test
    public void asksForMissingPermissionsAndStartsTheServerWhenAllAreGranted() {
        PermissionsRequestActivity activity = launch();
        assertArrayEquals(NEEDED, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Request code 101 with one result per entry of NEEDED. The two-element array assumes
        // NEEDED has two permissions.
        activity.onRequestPermissionsResult(101, NEEDED, new int[] {GRANTED, GRANTED});
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(DMSAutoStartEnabler.class.getName(), started.getComponent().getClassName());
        // After a full grant the activity is expected to remain open rather than finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDenialFinishesWithoutStarting() {
        PermissionsRequestActivity activity = launch();
        // One DENIED among otherwise granted results is enough to finish without starting the
        // service.
        activity.onRequestPermissionsResult(101, NEEDED, new int[] {GRANTED, DENIED});
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void nothingMissingFinishesAtOnce() {
        // Granting before launch leaves nothing missing, so no request is made.
        shadowOf(mApp).grantPermissions(NEEDED);
        PermissionsRequestActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aPermissionNoLongerAskedForShowsTheRationale() {
        // Marks only the first permission as asked for earlier. That alone makes the activity show
        // the rationale instead of calling the system request.
        RuntimePermissionUtils.setPermissionRequested(NEEDED[0], mApp);
        PermissionsRequestActivity activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("To use Nearby Media Server"));
    }
}
