/*
 * Handles SetZoom. The request may carry only a ZOOMLEVEL argument; the camera listener is asked
 * to apply that level, and the level it returns is reported in the CURRENTZOOM output argument.
 * Failures come in three kinds: a foreign argument sets 402, a listener result of -1 sets
 * ACTIONFAILEDRESPONSE, and a missing CURRENTZOOM sets 402.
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

public class SetZoomActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public SetZoomActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        int nResult = -1;

        // A null action or a null request returns false with no status set.
        if (action == null) {
            return false;
        }

        ActionRequest request = action.getActionRequest();
        if (request == null) {
            return false;
        }
        ArgumentList argumentList = request.getArgumentList();

        // Reject requests carrying any argument other than ZOOMLEVEL
        for (Argument argument : argumentList) {
            // Names are compared ignoring case; a null or any other name stops the action with 402
            // before the listener is called.
            if (argument.getName() == null
                    || !argument.getName().equalsIgnoreCase("ZOOMLEVEL")) {
                action.setStatus(402);
                return false;
            }
        }

        Argument argument = action.getArgument("ZOOMLEVEL");
        if (argument != null) {
            int in = argument.getIntegerValue();
            nResult = mCameraListener.onSetZoom(in);
            // -1 from the listener means the zoom change failed, as in the other zoom handlers.
            if (nResult == -1) {
                action.setStatus(UPnPErrorCode.ACTIONFAILEDRESPONSE);
                return false;
            }
        } else {
            // Without a ZOOMLEVEL argument, false is returned and the status is left unchanged.
            return false;
        }

        // The listener's return, not the requested level, goes into CURRENTZOOM. For example, a
        // request for 10 that the listener answers with 8 reports 8.
        argument = action.getArgument("CURRENTZOOM");
        if (argument != null) {
            argument.setValue(nResult);
            result = true;
        } else {

            // Status 402 is set here even though the new level has already been handed to the
            // listener.
            action.setStatus(402);
        }

        return result;
    }
}
