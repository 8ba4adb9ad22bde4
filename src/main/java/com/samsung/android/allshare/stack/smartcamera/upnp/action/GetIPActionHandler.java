/*
 * Answers the GetIP action by copying the camera listener's string result into the GETIPRESULT
 * output argument.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;

import java.net.InetAddress;

public class GetIPActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public GetIPActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        String strResult;

        // The listener runs before the argument lookup, so it is called even when the action then
        // fails with 402. No returned string is treated as failure, in contrast to the -1 check in
        // the AF handlers.
        strResult = mCameraListener.onGetIPRequest();
        Argument argument = action.getArgument("GETIPRESULT");
        if (argument != null) {
            argument.setValue(strResult);
            result = true;
        } else {
            action.setStatus(402);
        }
        return result;
    }
}
