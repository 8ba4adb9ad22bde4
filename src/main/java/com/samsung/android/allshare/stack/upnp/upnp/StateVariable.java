/*
 * Wraps a stateVariable element together with its service's node. The live value is kept in a
 * StateVariableData attached to the variable's node as user data, so every wrapper made for the
 * same node sees one shared value. setValue stores a new value and, when it differs and the
 * variable is evented, passes this variable to the service's notify. getService builds a new
 * Service wrapper around the service node on each call.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.allshare.stack.upnp.upnp.xml.StateVariableData;
import com.samsung.android.allshare.stack.upnp.xml.Node;

/**
 * One &lt;stateVariable&gt; of an SCPD. The value lives on its node; changing the value of an
 * evented variable notifies the service's subscribers.
 */
public class StateVariable {
    public static final String ELEM_NAME = "stateVariable";

    private Node mServiceNode;
    private Node mStateVariableNode;

    public StateVariable(Node serviceNode, Node stateVarNode) {
        mServiceNode = serviceNode;
        mStateVariableNode = stateVarNode;
    }

    public Node getServiceNode() {
        return mServiceNode;
    }

    public Node getStateVariableNode() {
        return mStateVariableNode;
    }

    public Service getService() {
        return mServiceNode != null ? new Service(mServiceNode) : null;
    }

    private StateVariableData getStateVariableData() {
        Node node = getStateVariableNode();
        // The data is created on first use and kept on the node, so later wrappers of the same
        // node find it instead of starting empty.
        StateVariableData data = (StateVariableData) node.getUserData();
        if (data == null) {
            data = new StateVariableData();
            node.setUserData(data);
            data.setNode(node);
        }
        return data;
    }

    public String getName() {
        return getStateVariableNode().getNodeValue("name");
    }

    /**
     * sendEvents is "yes" unless the SCPD says "no".
     */
    public boolean isSendEvents() {
        return !"no".equalsIgnoreCase(getStateVariableNode().getAttributeValue("sendEvents"));
    }

    public String getValue() {
        return getStateVariableData().getValue();
    }

    /**
     * A changed value of an evented variable is sent to every subscriber.
     */
    public void setValue(String value) {
        if (value == null) {
            // Null is stored as "", so clearing a variable is compared and evented like any other
            // string.
            value = "";
        }
        StateVariableData data = getStateVariableData();
        // An unchanged value returns here, so writing the same value again sends no event; for
        // example, setValue(5) after "5" does nothing.
        if (value.equals(data.getValue())) {
            return;
        }
        data.setValue(value);

        Service service = getService();
        // With no service node there is nobody to notify, and a variable with sendEvents="no" only
        // keeps the new value.
        if (service != null && isSendEvents()) {
            service.notify(this);
        }
    }

    public void setValue(int value) {
        // The value is stored as decimal text, so 42 and "42" count as the same value.
        setValue(Integer.toString(value));
    }
}
