/*
 * Does for zoom-out what the zoom-in handler does: the camera listener's result goes into the
 * CURRENTZOOM output argument, or an error status is set on the action.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;

import java.net.InetAddress;

public class ZoomOutActionHandler implements IActionHandler {

	private ICameraListener mCameraListener = null;

	public ZoomOutActionHandler(ICameraListener cameraListener) {
		this.mCameraListener = cameraListener;
	}

	@Override
	public boolean handleAction(Action action, InetAddress sender) {
		boolean result = false;

		int nResult = mCameraListener.onZoomOutRequest();

		// A result of -1 marks a failed zoom and sets the action-failed status, while a missing
		// CURRENTZOOM argument sets status 402; both paths return false.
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
