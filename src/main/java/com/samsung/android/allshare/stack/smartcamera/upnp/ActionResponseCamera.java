/*
 * Builds a control response whose XML is produced by the node tree's camera serialisation instead
 * of the standard one. setResponseCamera sets status code 200, adds the action's response node
 * under the body, and passes the whole envelope to setContentCamera, which puts an XML declaration
 * and a newline in front of it.
 */
package com.samsung.android.allshare.stack.smartcamera.upnp;

import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.control.ActionResponse;
import com.samsung.android.allshare.stack.upnp.xml.Node;

public class ActionResponseCamera extends ActionResponse {
    public void setResponseCamera(Action action) {
        setStatusCode(200);

        Node bodyNode = getBodyNode();
        Node resNode = super.createResponseNode(action);
        // Without a body node the response node is dropped, and the envelope is sent without it.
        if (bodyNode != null) {
            bodyNode.addNode(resNode);
        }
        Node envNode = getEnvelopeNode();
        setContentCamera(envNode);
    }

    public void setContentCamera(Node node) {
        String conStr = "";
        conStr += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        conStr += "\n";
        conStr += node.toStringCamera();
        setContent(conStr);
    }
}
