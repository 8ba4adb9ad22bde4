/*
 * Handles the ReleaseSelfTimer action. It first checks that the request carries no argument other
 * than RELEASETIMER, then passes that argument's integer value to the camera listener.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionRequest;

import java.net.InetAddress;

public class ReleaseSelfTimerActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public ReleaseSelfTimerActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;

        // A null action or a null request returns false without setting any status.
        if (action == null) {
            return false;
        }

        ActionRequest request = action.getActionRequest();
        if (request == null) {
            return false;
        }
        ArgumentList argumentList = request.getArgumentList();
        // Reject requests carrying any argument other than RELEASETIMER
        for (Argument argument : argumentList) {
            // Names are matched ignoring case, so "releasetimer" passes. An empty request list
            // passes the loop, and the action's own argument is then looked up below.
            if (argument.getName() == null || !argument.getName().equalsIgnoreCase("RELEASETIMER")) {
                action.setStatus(402);
                return false;
            }
        }

        // The value is read from the action's argument, not the request's. For example,
        // RELEASETIMER=5 leads to onReleaseSelfTimer(5) and a true result. If the argument is
        // absent, false is returned and the status is left unchanged.
        Argument argument = action.getArgument("RELEASETIMER");
        if (argument != null) {
            int in = argument.getIntegerValue();
            mCameraListener.onReleaseSelfTimer(in);

            result = true;
        }

        return result;
    }
}
