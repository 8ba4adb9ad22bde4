/*
 * Wraps one SCPD argument node. Name and direction are read from the node's child elements, while
 * the current value is kept in ArgumentData attached to the node. Because the value lives on the
 * node, wrappers made at different times for the same node agree. The string constructor builds a
 * detached node, so arguments read from a request can be matched by name.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.allshare.stack.upnp.upnp.xml.ArgumentData;
import com.samsung.android.allshare.stack.upnp.xml.Node;

/**
 * One &lt;argument&gt; of an SCPD action. Its value lives on the argument node, so every Action
 * wrapping the same node sees the same value.
 */
public class Argument {
    public static final String ELEM_NAME = "argument";
    public static final String IN = "in";
    public static final String OUT = "out";

    private Node mArgumentNode;
    /**
     * null for an argument built from a name and value.
     */
    private Node mServiceNode;

    public Argument(Node servNode, Node argNode) {
        mServiceNode = servNode;
        mArgumentNode = argNode;
    }

    /**
     * A free-standing argument, as read from a SOAP request.
     */
    public Argument(String name, String value) {
        mServiceNode = null;
        mArgumentNode = new Node(ELEM_NAME);
        Node nameNode = new Node("name");
        nameNode.setValue(name);
        mArgumentNode.addNode(nameNode);
        setValue(value);
    }

    public Node getArgumentNode() {
        return mArgumentNode;
    }

    public Node getServiceNode() {
        return mServiceNode;
    }

    private ArgumentData getArgumentData() {
        Node node = getArgumentNode();
        ArgumentData data = (ArgumentData) node.getUserData();
        if (data == null) {
            data = new ArgumentData();
            node.setUserData(data);
            data.setNode(node);
        }
        return data;
    }

    public String getName() {
        return getArgumentNode().getNodeValue("name");
    }

    public String getDirection() {
        return getArgumentNode().getNodeValue("direction");
    }

    public boolean isInDirection() {
        // Case-insensitive. An argument with no direction is neither in nor out, so
        // setArgumentList and clearOutputAgumentValues both pass it by.
        return IN.equalsIgnoreCase(getDirection());
    }

    public boolean isOutDirection() {
        return OUT.equalsIgnoreCase(getDirection());
    }

    public void setValue(String value) {
        getArgumentData().setValue(value);
    }

    public void setValue(int value) {
        setValue(Integer.toString(value));
    }

    public String getValue() {
        return getArgumentData().getValue();
    }

    /**
     * 0 for a missing or non-numeric value.
     */
    public int getIntegerValue() {
        try {
            // For example, " 42 " gives 42 after the trim; "4.2" and a null value both end in the
            // catch and give 0.
            return Integer.parseInt(getValue().trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
