/*
 * Prepares a SOAP response. The constructor sets the XML content type, an empty EXT header and an
 * s:Envelope holding an empty s:Body. Subclasses or setFaultResponse add an element to the body
 * and then call setContent(Node), which serializes the whole envelope after the XML declaration.
 * The body must be complete before that call, because the content is a string taken at that
 * moment.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.http.HTTPResponse;
import com.samsung.android.allshare.stack.upnp.upnp.UPnP;
import com.samsung.android.allshare.stack.upnp.xml.Node;

/**
 * A SOAP answer: an envelope with an empty body that the subclasses fill, or a UPnP fault.
 */
public class ControlResponse extends HTTPResponse {
    public static final String FAULT_CODE = "s:Client";
    public static final String FAULT_STRING = "UPnPError";

    private Node mEnvelopeNode;
    private Node mBodyNode;

    public ControlResponse() {
        setContentType("text/xml; charset=\"utf-8\"");
        // The UPnP architecture expects an EXT header with an empty value in control responses.
        setHeader("EXT", "");
        mEnvelopeNode = new Node("s:Envelope");
        mEnvelopeNode.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
        mEnvelopeNode.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
        mBodyNode = new Node("s:Body");
        mEnvelopeNode.addNode(mBodyNode);
    }

    public Node getEnvelopeNode() {
        return mEnvelopeNode;
    }

    public Node getBodyNode() {
        return mBodyNode;
    }

    /**
     * The XML declaration and the node as the content.
     */
    public void setContent(Node node) {
        setContent(UPnP.XML_DECLARATION + "\n" + node.toString());
    }

    /**
     * 500 with an s:Fault carrying the UPnP error code and description.
     */
    public void setFaultResponse(int errCode, String errDescr) {
        // A UPnP fault is always answered with HTTP 500, whatever errCode is.
        setStatusCode(500);

        Node faultNode = new Node("s:Fault");
        addChild(faultNode, "faultcode", FAULT_CODE);
        addChild(faultNode, "faultstring", FAULT_STRING);
        Node detailNode = new Node("detail");
        faultNode.addNode(detailNode);
        Node errorNode = new Node("UPnPError");
        // The control namespace is the default namespace of UPnPError, so errorCode and
        // errorDescription inherit it.
        errorNode.setAttribute("xmlns", "urn:schemas-upnp-org:control-1-0");
        detailNode.addNode(errorNode);
        addChild(errorNode, "errorCode", Integer.toString(errCode));
        // For example, 401 with "Invalid Action" gives
        // <errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription>.
        addChild(errorNode, "errorDescription", errDescr);

        getBodyNode().addNode(faultNode);
        setContent(getEnvelopeNode());
    }

    /**
     * Appends a child that holds only text and returns it; every leaf element of these responses
     * is built this way.
     */
    protected static Node addChild(Node parent, String name, String value) {
        Node node = new Node(name);
        node.setValue(value);
        parent.addNode(node);
        return node;
    }
}
