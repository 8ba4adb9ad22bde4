/*
 * Keeps runtime state for one action beside its XML node: a listener and the last control
 * response. Both stay null until set. The setters store the given references without copying or
 * checking them.
 */
package com.samsung.android.allshare.stack.upnp.upnp.xml;

import com.samsung.android.allshare.stack.upnp.upnp.control.ControlResponse;
import com.samsung.android.allshare.stack.upnp.upnp.control.IActionListener;

public class ActionData extends NodeData {
    private IActionListener mActionListener = null;
    private ControlResponse mCtrlRes = null;

    public ActionData() {
    }

    public IActionListener getActionListener() {
        return this.mActionListener;
    }

    public void setActionListener(IActionListener listener) {
        this.mActionListener = listener;
    }

    public ControlResponse getControlResponse() {
        return this.mCtrlRes;
    }

    public void setControlResponse(ControlResponse cRes) {
        this.mCtrlRes = cRes;
    }
}
