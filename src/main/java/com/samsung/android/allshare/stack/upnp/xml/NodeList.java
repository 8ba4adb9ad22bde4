/*
 * Stores the child elements of a Node in a copy-on-write list. Each iteration works on the array
 * as it was when the iteration started, so nodes can be added or removed meanwhile without a
 * ConcurrentModificationException. Lookups by index or by name return null instead of throwing.
 */
package com.samsung.android.allshare.stack.upnp.xml;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copy-on-write, so an iteration keeps its snapshot while nodes are removed from the list.
 */
public class NodeList extends CopyOnWriteArrayList<Node> {
    private static final long serialVersionUID = 1L;

    public NodeList() {
    }

    /**
     * Returns null for an index out of range, which a loop over a list that shrank meanwhile can
     * reach.
     */
    public Node getNode(int n) {
        try {
            return this.get(n);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The first node with exactly this name (prefix included), or null.
     */
    public Node getNode(String name) {
        // A null name matches nothing, so the result is null even if a node has a null name.
        if (name != null) {
            for (Node node : this) {
                if (name.equals(node.getName())) {
                    return node;
                }
            }
        }
        return null;
    }
}
