/*
 * Declares one searchable property: the name that criteria use for it, and the test of a criteria
 * token against an object.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object.search;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;

/**
 * A property that search criteria may name (reported by GetSearchCapabilities).
 */
public interface ISearchCap {
    String getPropertyName();

    /** True when the object satisfies the criteria on this property. */
    boolean compare(SearchCriteria searchCri, ObjectProperty object);
}
