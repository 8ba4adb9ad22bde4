package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.xml.Node;

/**
 * A received QueryStateVariable request.
 */
public class QueryRequest extends ControlRequest {

    public QueryRequest(HTTPRequest httpReq) {
        super(httpReq);
    }

    public String getVarName() {
        Node varNode = getChildByLocalName(getBodyChildNode(), "varName");
        return varNode != null ? varNode.getValue() : "";
    }
}
