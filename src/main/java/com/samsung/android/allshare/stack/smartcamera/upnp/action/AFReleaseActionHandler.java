/*
 * Handles the AFRELEASE action by calling the camera listener and putting its integer result into
 * the AFRELEASERESULT output argument. It returns true only when that value was written.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;

import java.net.InetAddress;

public class AFReleaseActionHandler implements IActionHandler {
    /**
     * handleAction uses this listener without a null check, so it must be non-null.
     */
    private ICameraListener mCameraListener = null;

    public AFReleaseActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {

        boolean result = false;
        int nResult = -1;

        nResult = mCameraListener.onAFReleaseRequest();
        // A result of -1 sets ACTIONFAILEDRESPONSE and returns false before any argument lookup.
        if (nResult == -1) {
            action.setStatus(UPnPErrorCode.ACTIONFAILEDRESPONSE);
        } else {
            Argument argument = action.getArgument("AFRELEASERESULT");
            if (argument != null) {
                argument.setValue(nResult);
                result = true;
            } else {
                // Status 402 marks a missing AFRELEASERESULT argument, which is a different
                // failure from the listener's -1.
                action.setStatus(402);
            }
        }
        return result;
    }
}
