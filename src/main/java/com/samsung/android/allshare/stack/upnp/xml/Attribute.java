/*
 * Stores one named attribute value of an XML element. Node keeps Attribute objects in its list and
 * changes them in place through setValue.
 */
package com.samsung.android.allshare.stack.upnp.xml;

/**
 * One name/value pair of an element. The value is kept unescaped.
 */
public class Attribute {
    private String mName;
    private String mValue;

    public Attribute(String name, String value) {
        this.mName = name;
        this.mValue = value;
    }

    public String getName() {
        return this.mName;
    }

    public String getValue() {
        return this.mValue;
    }

    /**
     * Node.setAttribute uses this to replace a value while the attribute keeps its position in the
     * list.
     */
    public void setValue(String value) {
        this.mValue = value;
    }
}
