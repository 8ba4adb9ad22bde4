/*
 * Answers the MULTIAF action by putting the camera listener's string result into the AFSTATUS
 * output argument, the same argument name the AF action fills with an integer.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;

import java.net.InetAddress;

public class MulltiAFActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public MulltiAFActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        String strResult;
        // No returned string is treated as failure; only a missing AFSTATUS argument fails the
        // action, with status 402.
        strResult = mCameraListener.onMultiAFRequest();
        Argument argument = action.getArgument("AFSTATUS");
        if (argument != null) {
            argument.setValue(strResult);
            result = true;
        } else {
            action.setStatus(402);
        }
        return result;
    }
}
