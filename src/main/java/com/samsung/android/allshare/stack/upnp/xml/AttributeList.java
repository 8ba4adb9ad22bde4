/*
 * Holds an element's attributes in a copy-on-write list, so readers can iterate while others add,
 * and looks one up by index or by exact, case-sensitive name.
 */
package com.samsung.android.allshare.stack.upnp.xml;

import java.util.concurrent.CopyOnWriteArrayList;

public class AttributeList extends CopyOnWriteArrayList<Attribute> {
    private static final long serialVersionUID = 1L;

    public AttributeList() { }

    public Attribute getAttribute(int n) {
        return this.get(n);
    }

    /**
     * Returns the first attribute with the given name, or null if there is none.
     */
    public Attribute getAttribute(String name) {
        // A null name returns null without scanning; with duplicate names, the one with the lowest
        // index wins.
        if (name != null) {
            for (int n = 0, size = size(); n < size; n++) {
                Attribute attribute = this.getAttribute(n);
                if (name.compareTo(attribute.getName()) == 0) {
                    return attribute;
                }
            }
        }
        return null;
    }
}
