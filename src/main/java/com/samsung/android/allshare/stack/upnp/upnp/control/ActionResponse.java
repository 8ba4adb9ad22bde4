/*
 * Builds the success answer of a SOAP action: status 200 and a u:<action>Response element,
 * namespaced by the service type, that holds only the output arguments.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;
import com.samsung.android.allshare.stack.upnp.xml.Node;

/**
 * The answer to a SOAP action: u:&lt;action&gt;Response with the output arguments.
 */
public class ActionResponse extends ControlResponse {

    public void setResponse(Action action) {
        setStatusCode(200);
        getBodyNode().addNode(createResponseNode(action));
        // The whole envelope is serialized into the content here, so arguments changed after
        // setResponse are not sent.
        setContent(getEnvelopeNode());
    }

    protected Node createResponseNode(Action action) {
        Node actionNameResNode = new Node("u:" + action.getName() + "Response");
        actionNameResNode.setAttribute("xmlns:u", action.getService().getServiceType());
        for (Argument arg : action.getArgumentList()) {
            // Input arguments are left out; output arguments keep the order of the action's list.
            if (arg.isOutDirection()) {
                addChild(actionNameResNode, arg.getName(), arg.getValue());
            }
        }
        return actionNameResNode;
    }
}
