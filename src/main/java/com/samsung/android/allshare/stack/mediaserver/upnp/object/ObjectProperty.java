package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base of DIDL objects. Child properties are kept in insertion order and may share a name.
 */
public abstract class ObjectProperty extends Property implements
        Comparable<ObjectProperty> {

    public static final String UNKNOWN = "UNKNOWN";

    public static final String ID = "id";

    public static final String PARENT_ID = "parentID";

    public static final String RESTRICTED = "restricted";

    @SuppressWarnings("rawtypes")
    private ArrayList mPropList = new ArrayList();

    /**
     * Defaults: id "0", parentID "-1", restricted "1".
     */
    public ObjectProperty() {
        super("object.item", "");// not used
        // ZERO is invalid value for ID. the real object should have other
        // value.
        setID("0");

        // ROOT_ID is invalid value for ParentID. the real object should have
        // other value.
        setParentID("-1");
        // true is default value.
        setRestricted(true);
    }

    public abstract void update();

    /**
     * this function get a property by given name.
     * 
     * @param name
     *            property name
     * @return a property having given name, null otherwise.
     */
    public Property getProperty(String name) {
        // Linear scan; returns the first property with this name.
        Property prop = null;
        for (@SuppressWarnings("rawtypes")
        Iterator it = mPropList.iterator(); it.hasNext();) {
            prop = (Property) it.next();
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Property> getPropertyList() {
        // Read-only view that reflects later additions and removals.
        return Collections.unmodifiableList(mPropList);
    }

    @SuppressWarnings("unchecked")
    public List<Property> getPropertyList(String name) {
        Property prop = null;
        // A snapshot; later changes to the object do not show in it.
        ArrayList<Property> propList = new ArrayList<Property>();
        for (@SuppressWarnings("rawtypes")
        Iterator it = mPropList.iterator(); it.hasNext();) {
            prop = (Property) it.next();
            if (prop.getName().equals(name)) {
                propList.add(prop);
            }
        }

        return Collections.unmodifiableList(propList);
    }

    @SuppressWarnings("unchecked")
    public boolean addProperty(Property prop) {
        // Appends without replacing, so several "res" entries can coexist. setProperty replaces
        // instead.
        if (prop != null && prop.getName() != null && !prop.getName().isEmpty()) {
            return mPropList.add(prop);
        } else {
            return false;
        }
    }

    /**
     * set or update a property with given name and value. <br />
     * if there is no matched property, new property is added.
     * 
     * @param name
     *            non-empty property name
     * @param value
     *            non-empty property value
     */
    @SuppressWarnings("unchecked")
    public void setProperty(String name, String value) {
        Property prop = null;

        // Null or empty names or values are ignored, so a property cannot be cleared by setting
        // "".
        if (name != null && !name.isEmpty() && value != null
                && !value.isEmpty()) {
            prop = getProperty(name);
            if (prop != null) {
                prop.setValue(value);
            } else {
                prop = new Property(name, value);
                mPropList.add(prop);
            }
        }
    }

    /**
     * Returns "" rather than null when the property is missing.
     */
    public String getPropertyValue(String name) {
        Property prop = getProperty(name);
        if (prop != null) {
            return prop.getValue();
        } else {
            return "";
        }

    }

    public boolean removeProperty(Property prop) {
        return mPropList.remove(prop);
    }

    public boolean hasProperties() {
        return mPropList.isEmpty() == false;
    }

    /**
     * Final, so the call from the constructor cannot reach subclass code before that subclass is
     * initialized.
     */
    public final void setID(String id) {
        setAttribute(ID, id);
    }

    public String getID() {
        return getAttributeValue(ID);
    }

    public void setParentID(String parentid) {
        setAttribute(PARENT_ID, parentid);
    }

    public String getParentID() {
        return getAttributeValue(PARENT_ID);
    }

    public void setRestricted(boolean restringed) {
        // Stored as "1" or "0".
        String restrict = restringed ? "1" : "0";
        setAttribute(RESTRICTED, restrict);
    }

    public boolean getRestricted() {
        String restrict = getAttributeValue(RESTRICTED);
        // Missing or empty counts as restricted; any other number means false. A non-numeric value
        // throws NumberFormatException.
        if (restrict == null || restrict.isEmpty()
                || 1 == (Integer.parseInt(restrict))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Final for the same reason as setID; ItemObject's constructor calls it.
     */
    public final void setTitle(String title) {
        setProperty("dc:title", title);
    }

    public String getTitle() {
        return getPropertyValue("dc:title");
    }

    public final void setUPnPClass(String upnpClass) {
        setProperty("upnp:class", upnpClass);
    }

    public String getUPnPClass() {
        return getPropertyValue("upnp:class");
    }

    /**
     * set upnp:writeStatus used only in import item object.
     * 
     * @param status
     *            for example, UNKNOWN, WRITABLE....
     */
    public void setWriteStatus(String status) {
        setProperty("upnp:writeStatus", status);
    }

    public String getWriteStatus() {
        return getPropertyValue("upnp:writeStatus");
    }

    @Override
    public boolean equals(Object object) {
        // Any two objects, items or containers, are equal by the hash codes of their IDs.
        boolean isEquals = false;
        if (object == null || !(object instanceof ObjectProperty)) {
            isEquals = false;
        } else {
            ObjectProperty item = (ObjectProperty) object;
            int thisHashCode = hashCode();
            int targetHashCode = item.hashCode();
            if (thisHashCode == targetHashCode) {
                isEquals = true;
            }
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: both depend on the ID alone.
        String id = getID();
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int compareTo(ObjectProperty another) {
        // Orders by title; a null argument sorts before this object.
        return another == null ? 1 : (this == another ? 0 : getTitle()
                .compareTo(another.getTitle()));
    }
}
