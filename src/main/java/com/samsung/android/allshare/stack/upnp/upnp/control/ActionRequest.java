/*
 * Reads the action name and the arguments out of a received SOAP body. It relies on ControlRequest
 * to parse the envelope on first use and to find the body's first child, which is the action
 * element.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.upnp.ArgumentList;
import com.samsung.android.allshare.stack.upnp.xml.Node;

/**
 * A received SOAP action: its name and its arguments in the order they were sent.
 */
public class ActionRequest extends ControlRequest {

    public ActionRequest(HTTPRequest httpReq) {
        super(httpReq);
    }

    /**
     * The action element's name without its prefix; null when the body holds none.
     */
    public String getActionName() {
        Node actionNode = getBodyChildNode();
        return actionNode != null ? getLocalName(actionNode) : null;
    }

    public ArgumentList getArgumentList() {
        // Each child of the action element becomes one Argument, named by its local name and
        // holding its text, in document order. An unparsable body or an action with no children
        // gives an empty list, never null.
        ArgumentList argList = new ArgumentList();
        Node actionNode = getBodyChildNode();
        if (actionNode != null) {
            int nArgs = actionNode.getNNodes();
            for (int n = 0; n < nArgs; n++) {
                Node argNode = actionNode.getNode(n);
                argList.add(new Argument(getLocalName(argNode), argNode.getValue()));
            }
        }
        return argList;
    }
}
