/*
 * Tests criteria against an object's id attribute.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object.search;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;

/**
 * "@id": the object's id attribute.
 */
public class IdSearchCap implements ISearchCap {

    @Override
    public String getPropertyName() {
        return "@id";
    }

    @Override
    public boolean compare(SearchCriteria searchCri, ObjectProperty object) {
        String id = object.getID();
        // An empty id counts as absent, so "@id exists true" fails for it and only != or
        // doesNotContain match.
        return searchCri.matches(id == null || id.isEmpty() ? null : id);
    }
}
