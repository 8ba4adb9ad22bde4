/*
 * Handles the Shot action. It takes an AF-shot result string and an available-shot count from the
 * camera listener and writes them into the AFSHOTRESULT and AVAILSHOTS output arguments, returning
 * true only when both are written.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;

import java.net.InetAddress;

public class ShotActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public ShotActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        String strAFShotResult = null;
        int nAvailShots = 0;

        // Both callbacks run before any argument lookup, AF-shot result first, so each runs once
        // even if the action then fails with 402.
        strAFShotResult = mCameraListener.onShotRequest_GetAFShotResult_Request();
        nAvailShots = mCameraListener.onShotRequest_GetAvailShots_Request();

        // AFSHOTRESULT is written before AVAILSHOTS is looked up, so a missing AVAILSHOTS leaves
        // the first value in place. The count is written whatever its value.
        Argument argument = action.getArgument("AFSHOTRESULT");
        if (argument != null) {
            argument.setValue(strAFShotResult);
            argument = null;

            argument = action.getArgument("AVAILSHOTS");
            if (argument != null) {
                argument.setValue(nAvailShots);
                result = true;
            } else {
                action.setStatus(402);
            }

        } else {
            action.setStatus(402);
        }

        return result;
    }
}
