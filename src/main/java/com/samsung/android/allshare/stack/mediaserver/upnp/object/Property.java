package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.upnp.xml.Attribute;
import com.samsung.android.allshare.stack.upnp.xml.Node;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named value with string attributes; the value is never null.
 */
public class Property {

    private String mName = "";

    private String mValue = "";

    private HashMap<String, String> mAttributeMap = new HashMap<String, String>();

    /**
     * Used only by createProperty, which fills the fields itself.
     */
    private Property() {
    }

    public Property(String name, String value) {
        mName = name;
        if (value == null) {
            mValue = "";
        } else {
            mValue = value;
        }
    }

    /**
     * Copies name, value and non-empty attributes from an XML node. Returns null when validation
     * rejects the result, so callers must check for null.
     */
    public static Property createProperty(Node propNode) {
        Property cp = new Property();
        cp.setName(propNode.getName());
        cp.setValue(propNode.getValue());

        // set properties
        String attrName;
        String attrValue;

        int nAttr = propNode.getNAttributes();
        for (int i = 0; i < nAttr; i++) {
            Attribute attr = propNode.getAttribute(i);
            attrValue = attr.getValue();

            // Empty values are skipped; setAttribute would ignore them anyway.
            if (!attrValue.isEmpty()) {
                attrName = attr.getName();
                cp.setAttribute(attrName, attrValue);
            }
        }
        if (false == ValueValidator.isValidContentProperty(cp)) {
            cp = null;
        }

        return cp;
    }

    protected void setName(String name) {
        // A null name keeps the previous one.
        if (name != null) {
            mName = name;
        }
    }

    public String getName() {
        return mName;
    }

    protected void setValue(String value) {
        // A null value keeps the previous one.
        if (value != null) {
            mValue = value;
        }
    }

    public String getValue() {
        return mValue;
    }

    /**
     * get attributes in a Set<java.util.Map.Entry<String,String>>. <br />
     * to get an attribute value, entry.getValue()
     * 
     * @return set of attributes
     */
    public Set<Map.Entry<String, String>> getAttributes() {
        return Collections.unmodifiableSet(mAttributeMap.entrySet());

    }

    /**
     * set or update attributes with given name and value. <br />
     * if there is no matched attribute, new attribute is added.
     * 
     * @param name
     *            non-empty attribute name
     * @param value
     *            non-empty attribute value
     * @return previous attribute value associated with name, or null if there was no previous value.
     */
    public String setAttribute(String name, String value) {
        // Null or empty input is ignored and yields null, the same as a new attribute with no
        // previous value.
        return (name != null && value != null && !name.isEmpty() && !value.isEmpty()) ?
                mAttributeMap.put(name, value) : null;
    }

    /**
     * get an attribute value with a given name <br />
     * if there is no matched attribute, return empty String("")
     * 
     * @return matched attribute value or empty String("") if there is no matched attribute
     */
    public String getAttributeValue(String name) {
        // Never null, because setAttribute stores no null values.
        return hasAttribute(name) ? mAttributeMap.get(name) : "";
    }

    /**
     * remove an attributes with a given name.
     * 
     * @return true if successfully removed, false otherwise
     */
    public boolean removeAttribute(String name) {
        return (mAttributeMap.remove(name) != null);
    }

    public boolean hasAttributes() {
        return mAttributeMap.isEmpty() == false;
    }

    public boolean hasAttribute(String propName) {
        return mAttributeMap.containsKey(propName);
    }
}
