/*
 * Answers the GetInfomation action with two output strings, an information result and an IP
 * result. Both come from the camera listener before either argument is looked up.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.action.IActionHandler;
import com.samsung.android.allshare.stack.smartcamera.upnp.ICameraListener;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;

import java.net.InetAddress;

public class GetInfomationActionHandler implements IActionHandler {
    private ICameraListener mCameraListener = null;

    public GetInfomationActionHandler(ICameraListener listener) {
        super();
        mCameraListener = listener;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        String strInformationResult = null;
        String strIPResult = null;

        // Both callbacks run up front, information first, so each is called once per action even
        // if an output argument turns out to be missing.
        strInformationResult = mCameraListener.onGetInformation_GetinformationResult_Request();
        strIPResult = mCameraListener.onGetInformation_GetIPResult_Request();

        // GETINFORMATIONRESULT is filled first. If GETIPRESULT is then missing, the action fails
        // with 402 and false is returned, but the information value already written stays in the
        // argument.
        Argument argument = action.getArgument("GETINFORMATIONRESULT");
        if (argument != null) {
            argument.setValue(strInformationResult);
            argument = null;

            argument = action.getArgument("GETIPRESULT");
            if (argument != null) {
                argument.setValue(strIPResult);
                result = true;
            } else {
                action.setStatus(402);
            }

        } else {
            action.setStatus(402);
        }
        return result;
    }
}
