/*
 * Represents one XML element in a tree that the parser fills in and the printers write out.
 * addNode links a child to this node and appends it to a copy-on-write NodeList. Attributes sit in
 * an AttributeList, and setAttribute updates them in place. All lookups by name return the first
 * exact match. output() walks the tree recursively and escapes attribute values and leaf text
 * through XML.escapeXMLChars. The formatted flag chooses between tab-indented lines and a single
 * unbroken line.
 */
package com.samsung.android.allshare.stack.upnp.xml;

import com.samsung.android.allshare.stack.upnp.upnp.xml.NodeData;

/**
 * An XML element: name (prefix included), text value, attributes, child elements and the parent it
 * was added to. Values are kept unescaped; the printers escape them.
 */
public class Node {
    private String mName = "";
    private String mValue = "";
    private Node mParentNode = null;
    /**
     * Keeps attributes in insertion order, which is also the order in which output prints them.
     */
    private AttributeList mAttrList = new AttributeList();
    private NodeList mNodeList = new NodeList();
    /**
     * Per-node data of the UPnP layer (device, service, action... data), null until set.
     */
    private NodeData mUserData = null;

    public Node() {
    }

    public Node(String name) {
        setName(name);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * A null value is kept as "".
     */
    public void setValue(String value) {
        // Storing "" instead of null lets output escape and append the value without a null check.
        mValue = (value == null) ? "" : value;
    }

    public Node getParentNode() {
        return mParentNode;
    }

    public NodeData getUserData() {
        return mUserData;
    }

    public void setUserData(NodeData data) {
        mUserData = data;
    }

    /********** attributes **********/

    public int getNAttributes() {
        return mAttrList.size();
    }

    public Attribute getAttribute(int index) {
        return mAttrList.getAttribute(index);
    }

    /**
     * Replaces the value of an attribute of that name, or adds one.
     */
    public void setAttribute(String name, String value) {
        // Looks up an existing attribute first, so setting the same name twice never creates a
        // duplicate. For example, setting "id" to "1" and then to "2" leaves one attribute with
        // value "2".
        Attribute attr = mAttrList.getAttribute(name);
        if (attr != null) {
            attr.setValue(value);
        } else {
            mAttrList.add(new Attribute(name, value));
        }
    }

    /**
     * "" when there is no attribute of that name.
     */
    public String getAttributeValue(String name) {
        Attribute attr = mAttrList.getAttribute(name);
        // An attribute that exists but holds null also yields "", so callers cannot distinguish it
        // from a missing one.
        return (attr != null && attr.getValue() != null) ? attr.getValue() : "";
    }

    /********** children **********/

    public int getNNodes() {
        return mNodeList.size();
    }

    /**
     * Null for an index out of range.
     */
    public Node getNode(int index) {
        return mNodeList.getNode(index);
    }

    /**
     * The first direct child with exactly this name, prefix included, or null.
     */
    public Node getNode(String name) {
        return mNodeList.getNode(name);
    }

    /**
     * The value of the first direct child with this name, or "" when there is none.
     */
    public String getNodeValue(String name) {
        Node node = getNode(name);
        // An empty child and a missing child both give "".
        return (node != null) ? node.getValue() : "";
    }

    public void addNode(Node node) {
        // Sets the parent link before appending, so getParentNode works for the child as soon as
        // it is in the list. A node added to a second parent is re-pointed, but it is not removed
        // from the first parent's list.
        node.mParentNode = this;
        mNodeList.add(node);
    }

    /********** printing **********/

    /**
     * The element and its children as XML, one element per line, indented by tabs. A text value is
     * printed only for an element without children (the parser leaves the whitespace between child
     * tags as their parent's value).
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        output(out, 0, true);
        return out.toString();
    }

    /**
     * The same XML for a camera client, on one line with no indentation or line breaks.
     */
    public String toStringCamera() {
        StringBuilder out = new StringBuilder();
        output(out, 0, false);
        return out.toString();
    }

    /**
     * Appends this element and, recursively, its children to one shared builder. indentLevel is
     * the number of tabs before this element's opening and closing tags; each child is printed one
     * level deeper.
     */
    private void output(StringBuilder out, int indentLevel, boolean formatted) {
        if (formatted) {
            for (int i = 0; i < indentLevel; i++) {
                out.append('\t');
            }
        }
        out.append('<').append(mName);
        for (Attribute attr : mAttrList) {
            // A null attribute value becomes "" before escaping, because escapeXMLChars returns
            // null for null and append would write the text "null".
            out.append(' ').append(attr.getName()).append("=\"")
                    .append(XML.escapeXMLChars(attr.getValue() == null ? "" : attr.getValue()))
                    .append('"');
        }
        out.append('>');
        // Leaf text is escaped here; for example, a value "a<b" is printed as "a&lt;b".
        if (mNodeList.isEmpty()) {
            out.append(XML.escapeXMLChars(mValue));
        } else {
            if (formatted) {
                out.append('\n');
            }
            for (Node child : mNodeList) {
                child.output(out, indentLevel + 1, formatted);
            }
            // The closing tag of an element with children sits on its own line at the element's
            // own indent. A leaf's closing tag follows its text on the same line.
            if (formatted) {
                for (int i = 0; i < indentLevel; i++) {
                    out.append('\t');
                }
            }
        }
        out.append("</").append(mName).append('>');
        if (formatted) {
            out.append('\n');
        }
    }
}
