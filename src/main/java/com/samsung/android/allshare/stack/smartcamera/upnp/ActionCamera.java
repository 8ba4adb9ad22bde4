/*
 * Wraps a generic UPnP action so that an incoming control request first goes to the registered
 * action listener, and a reply is then built and posted to the client. Both constructors take the
 * service node, action node and status from a source action and then replace the argument list
 * with a clone of the source's list. performActionListener records the request and resets status
 * and output values before the listener runs. It then uses the camera reply layout for every
 * action name defined in CameraUPnPDefines and the standard layout for any other name.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp;

import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPStatus;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionRequest;
import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;

import java.net.InetAddress;

public class ActionCamera extends Action {

    /**
     * The parent constructor builds its own argument list; it is emptied and then replaced by a
     * clone of the source's list.
     */
    public ActionCamera(ActionCamera action) {
        super(action.getServiceNode(), action.getActionNode(), action.getStatus());
        mArgumentList.clear();

        mArgumentList = (ArgumentList) action.getArgumentList().clone();
    }

    /**
     * Built the same way as the copy constructor, but accepts any Action, so a plain action can be
     * turned into a camera one.
     */
    public ActionCamera(Action action) {
        super(action.getServiceNode(), action.getActionNode(), action.getStatus());
        mArgumentList.clear();

        mArgumentList = (ArgumentList) action.getArgumentList().clone();
    }

    @Override
    public boolean performActionListener(ActionRequest actionReq) {

        mActionReq = actionReq;
        IActionListener listener = getActionListener();
        if (listener == null) {
            return false;
        }
        ActionResponseCamera actionRes = new ActionResponseCamera();
        // INVALIDACTION is the default status, so a listener that returns false without setting
        // its own status yields a fault carrying that code.
        setStatus(UPnPErrorCode.INVALIDACTION);
        // Output values from an earlier call are cleared so they cannot leak into this reply.
        clearOutputAgumentValues();

        InetAddress clientAddr = actionReq.getRequestAddress();

        if (clientAddr != null) {
            // A true result from the listener means success and the reply carries the output
            // arguments; false turns the current status into a fault reply.
            if (listener.actionControlReceived(this, clientAddr)) {
                // Camera actions are answered in the camera-specific response format
                if (getName().equals(CameraUPnPDefines.GET_IP) ||
                        getName().equals(CameraUPnPDefines.GET_INFOMATION) ||
                        getName().equals(CameraUPnPDefines.SET_RESOLUTION) ||
                        getName().equals(CameraUPnPDefines.ZOOMIN) ||
                        getName().equals(CameraUPnPDefines.ZOOMOUT) ||
                        getName().equals(CameraUPnPDefines.MULTIAF) ||
                        getName().equals(CameraUPnPDefines.AF) ||
                        getName().equals(CameraUPnPDefines.AFRELEASE) ||
                        getName().equals(CameraUPnPDefines.Shot) ||
                        getName().equals(CameraUPnPDefines.ShotWithGPS) ||
                        getName().equals(CameraUPnPDefines.SET_LED) ||
                        getName().equals(CameraUPnPDefines.SET_FLASH) ||
                        getName().equals(CameraUPnPDefines.GET_ZOOM) ||
                        getName().equals(CameraUPnPDefines.SET_ZOOM) ||
                        getName().equals(CameraUPnPDefines.RELEASE_SELF_TIMER) ||
                        getName().equals(CameraUPnPDefines.SHUTTER_UP)) {

                    actionRes.setResponseCamera(this);
                } else {

                    actionRes.setResponse(this);
                }

            } else {
                // The fault code and text come from whatever status the listener left, e.g. 402
                // when a handler found an expected output argument missing.
                UPnPStatus status = getStatus();
                actionRes.setFaultResponse(status.getCode(), status.getDescription());
            }

            actionRes.print();
            // The reply is posted before actionControlHandled runs, so the listener hears of
            // completion only after the client has been answered.
            actionReq.post(actionRes);
            listener.actionControlHandled(this, clientAddr);
            return true;
        }

        return false;

    }

}
