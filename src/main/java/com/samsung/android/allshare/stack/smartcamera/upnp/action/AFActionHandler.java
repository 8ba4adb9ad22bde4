/*
 * Handles the AF action by asking the camera listener for an integer status and writing it into
 * the AFSTATUS output argument.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;

import java.net.InetAddress;

public class AFActionHandler implements IActionHandler {
    /**
     * handleAction calls this listener without a null check, so it must be non-null at
     * construction.
     */
    private ICameraListener mCameraListener = null;

    public AFActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {

        boolean result = false;
        int nResult = -1;

        nResult = mCameraListener.onAFRequest();
        // -1 is the listener's failure value: the action gets ACTIONFAILEDRESPONSE and false is
        // returned with no argument written.
        if (nResult == -1) {
            action.setStatus(UPnPErrorCode.ACTIONFAILEDRESPONSE);
        } else {
            Argument argument = action.getArgument("AFSTATUS");
            if (argument != null) {
                argument.setValue(nResult);
                result = true;
            } else {
                // Any other value, e.g. 0 or 2, is written as is; only a missing AFSTATUS argument
                // fails here, with status 402.
                action.setStatus(402);
            }
        }
        return result;
    }
}
