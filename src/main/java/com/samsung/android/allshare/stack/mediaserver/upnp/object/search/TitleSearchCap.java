/*
 * Tests criteria against the dc:title property, which it looks up by its own property name.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object.search;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;

/**
 * "dc:title": the object's title.
 */
public class TitleSearchCap implements ISearchCap {

    @Override
    public String getPropertyName() {
        return "dc:title";
    }

    @Override
    public boolean compare(SearchCriteria searchCri, ObjectProperty object) {
        Property title = object.getProperty(getPropertyName());
        // An object without a title passes null, so only "exists false", != and doesNotContain can
        // match it.
        return searchCri.matches(title == null ? null : title.getValue());
    }
}
