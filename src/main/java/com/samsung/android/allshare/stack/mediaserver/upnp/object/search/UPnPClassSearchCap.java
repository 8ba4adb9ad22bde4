/*
 * Tests criteria against the upnp:class property, looked up the same way as the title.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object.search;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;

/**
 * "upnp:class": the object's class; derivedfrom matches the class and its subclasses.
 */
public class UPnPClassSearchCap implements ISearchCap {

    @Override
    public String getPropertyName() {
        return "upnp:class";
    }

    @Override
    public boolean compare(SearchCriteria searchCri, ObjectProperty object) {
        Property upnpClass = object.getProperty(getPropertyName());
        // For example, "derivedfrom object.item" matches "object.item.audioItem.musicTrack"
        // through the "." prefix, but not "object.itemx".
        return searchCri.matches(upnpClass == null ? null : upnpClass.getValue());
    }
}
