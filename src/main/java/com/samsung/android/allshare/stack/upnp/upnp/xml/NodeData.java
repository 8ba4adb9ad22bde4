/*
 * Base holder that links runtime data to an XML Node. The node is null until setNode is called.
 */
package com.samsung.android.allshare.stack.upnp.upnp.xml;

import com.samsung.android.allshare.stack.upnp.xml.Node;

public class NodeData {
    private Node mNode;

    public NodeData() {
        this.setNode(null);
    }

    public void setNode(Node node) {
        this.mNode = node;
    }

    public Node getNode() {
        return this.mNode;
    }
}
