package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.upnp.StateVariable;
import com.samsung.android.allshare.stack.upnp.xml.Node;

/**
 * The answer to QueryStateVariable: the variable's value as "return".
 */
public class QueryResponse extends ControlResponse {

    public void setResponse(StateVariable stateVar) {
        setStatusCode(200);
        Node resNode = new Node("u:QueryStateVariableResponse");
        resNode.setAttribute("xmlns:u", "urn:schemas-upnp-org:control-1-0");
        addChild(resNode, "return", stateVar.getValue());
        getBodyNode().addNode(resNode);
        setContent(getEnvelopeNode());
    }
}
