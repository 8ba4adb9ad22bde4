/*
 * Builds a container node. The constructor sets its id and title, element name "container", UPnP
 * class "object.container" and searchable 1. Child count and the searchable flag are stored as
 * string attributes and parsed back, and a missing or empty attribute reads as 0.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

public class ContainerObject extends ObjectProperty {
    public static final String NAME = "container";
    public static final String OBJECT_CONTAINER = "object.container";
    public static final String SEARCHABLE = "searchable";
    public static final String CHILD_COUNT = "childCount";

    public ContainerObject(String objectID, String title) {
        setID(objectID);
        setTitle(title);
        setName(NAME);
        setUPnPClass(OBJECT_CONTAINER);
        setSearchable(1);
    }

    public void setChildCount(int childCount) {
        setAttribute(CHILD_COUNT, String.valueOf(childCount));
    }

    public int getChildCount() {
        String childCountStr = getAttributeValue(CHILD_COUNT);
        // A non-numeric attribute makes Integer.valueOf throw NumberFormatException rather than
        // give 0.
        return (childCountStr == null || childCountStr.isEmpty()) ? 0 : Integer.valueOf(childCountStr);
    }

    public void setSearchable(int searchable) {
        setAttribute(SEARCHABLE, String.valueOf(searchable));
    }

    public int getSearchable() {
        String searchableStr = getAttributeValue(SEARCHABLE);
        return (searchableStr == null || searchableStr.isEmpty()) ? 0 : Integer.valueOf(searchableStr);
    }

    @Override
    public void update() {
    }
}
