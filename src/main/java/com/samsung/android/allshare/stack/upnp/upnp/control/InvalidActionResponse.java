/*
 * Its constructor builds a complete HTTP 500 fault with UPnP error 401 for an action the service
 * lacks, and logs the action name and service type.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPStatus;
import com.samsung.android.allshare.stack.util.DLog;

/**
 * The 401 Invalid Action fault for an action the service does not have.
 */
public class InvalidActionResponse extends ActionResponse {

    public InvalidActionResponse(String actionName, String serviceType) {
        DLog.w("InvalidActionResponse", "InvalidActionResponse",
                "no action " + actionName + " in " + serviceType);
        // The description comes from code2String, so it reads "Invalid Action".
        setFaultResponse(UPnPErrorCode.INVALIDACTION,
                UPnPStatus.code2String(UPnPErrorCode.INVALIDACTION));
    }
}
