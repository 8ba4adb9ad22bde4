/*
 * Answers a UPnP zoom-in action by asking the camera listener to zoom, then writing the listener's
 * result into the action's CURRENTZOOM output argument.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;

import java.net.InetAddress;

public class ZoomInActionHandler implements IActionHandler {

    private ICameraListener mCameraListener = null;

    public ZoomInActionHandler(ICameraListener cameraListener) {
        this.mCameraListener = cameraListener;    
    }

    @Override
    public boolean handleAction(Action action, InetAddress sender) {
        boolean result = false;
        
        // The listener's return value is either -1, treated as failure, or the value stored in
        // CURRENTZOOM; for example, 3 is written as the argument's value and true is returned.
        int nResult = mCameraListener.onZoomInRequest();
        
        if (nResult == -1) {  
            action.setStatus(UPnPErrorCode.ACTIONFAILEDRESPONSE);
        } else {
            Argument outArg = action.getArgument("CURRENTZOOM");
    		if (outArg == null) 
    		    action.setStatus(402);
    		else {
    			outArg.setValue(nResult);
                result = true;
            }
        }

        return result;
    }

}
