/*
 * A wildcard search capability: it tests the object's id first, then each property value in list
 * order, and stops at the first value that satisfies the criteria.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object.search;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;

/**
 * "*": "* exists true" matches every object; any other test matches when the object's id or any
 * of its properties satisfies it.
 */
public class AllSearchCap implements ISearchCap {

    @Override
    public String getPropertyName() {
        return "*";
    }

    @Override
    public boolean compare(SearchCriteria searchCri, ObjectProperty object) {
        if (searchCri.matches(object.getID()))
            return true;
        // A failing value does not end the search, so a negative test such as != matches when any
        // one value differs.
        for (Property prop : object.getPropertyList()) {
            if (searchCri.matches(prop.getValue()))
                return true;
        }
        return false;
    }
}
