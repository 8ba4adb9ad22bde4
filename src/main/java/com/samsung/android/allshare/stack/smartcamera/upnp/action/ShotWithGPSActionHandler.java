/*
 * Handles ShotWithGPS. The request may carry only a GPSINFO argument, whose string is handed to
 * both shot callbacks, and the results fill AFSHOTRESULT and AVAILSHOTS. Unlike the plain Shot
 * handler, an available-shot count of -1 fails the action with ACTIONFAILEDRESPONSE. Every other
 * failure sets status 402 and returns false.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionRequest;

import java.net.InetAddress;

public class ShotWithGPSActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public ShotWithGPSActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        String strAFShotResult = null;
        int nAvailShots = 0;

        // Both the action and its request are dereferenced directly here, so neither may be null.
        ActionRequest request = action.getActionRequest();
        ArgumentList argumentList = request.getArgumentList();
        Argument argument = null;
        // Reject requests carrying any argument other than GPSINFO
        for (Argument temp : argumentList) {
            // Matching ignores case; a null or any other name stops the action before either
            // callback runs.
            if (temp.getName() == null || !temp.getName().equalsIgnoreCase("GPSINFO")) {
                action.setStatus(402);
                return false;
            }
        }

        argument = action.getArgument("GPSINFO");
        // When GPSINFO is absent neither callback runs and the action fails with 402.
        if (argument != null) {
            String strValue = argument.getValue();
            // Both callbacks receive the same GPS string, the AF-shot result first and then the
            // available-shot count.
            strAFShotResult = mCameraListener.onShotWithGPSRequest_GetAFShotResult_Request(strValue);
            nAvailShots = mCameraListener.onShotWithGPSRequest_GetAvailShots_Request(strValue);

        } else {
            action.setStatus(402);
            return false;
        }

        // A count of -1 leaves both output arguments unwritten and returns false, whatever the
        // AF-shot string was.
        if (nAvailShots == -1) {
            action.setStatus(UPnPErrorCode.ACTIONFAILEDRESPONSE);
        } else {
            // AFSHOTRESULT is filled before AVAILSHOTS is looked up, so if AVAILSHOTS is missing
            // the action fails with 402 but the first value stays written. For example, a count of
            // 4 with both arguments present writes both and returns true.
            argument = action.getArgument("AFSHOTRESULT");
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
        }
        return result;
    }
}
