/*
 * Answers a UPnP shutter-up action by notifying the camera listener given at construction, and
 * returns true once it has been notified.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;

import java.net.InetAddress;

public class ShutterUpActionHandler implements IActionHandler {

    private ICameraListener mCameraListener = null;

    public ShutterUpActionHandler(ICameraListener cameraListener) {
        this.mCameraListener = cameraListener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress sender) {
        boolean result = false;

        // Without an action or its request, the listener is not called and false is returned, so
        // the action counts as not handled.
        if (action == null || action.getActionRequest() == null) {
            return result;
        }

        mCameraListener.onShutterUp();
        result = true;

        return result;
    }

}
