/*
 * Stores an argument's string value beside its XML node. The value starts as an empty string.
 */
package com.samsung.android.allshare.stack.upnp.upnp.xml;

public class ArgumentData extends NodeData {
    private String mValue = "";

    public ArgumentData() {
    }

    public String getValue() {
        return this.mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }
}
