/*
 * Answers the GetZoom action with the camera listener's current zoom level in the CURRENTZOOM
 * output argument.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;

import java.net.InetAddress;

public class GetZoomActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public GetZoomActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        int nResult = -1;
        // Whatever integer the listener returns, including -1, is written. This handler fails only
        // when CURRENTZOOM is absent, setting status 402 and returning false.
        nResult = mCameraListener.onGetZoom();
        Argument argument = action.getArgument("CURRENTZOOM");
        if (argument != null) {
            argument.setValue(nResult);

            result = true;
        } else {
            action.setStatus(402);
        }
        return result;
    }
}
