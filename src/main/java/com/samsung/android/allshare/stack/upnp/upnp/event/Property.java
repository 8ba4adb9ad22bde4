package com.samsung.android.allshare.stack.upnp.upnp.event;

/**
 * 
 * Property is an element in PropertySet.
 * For example, if the PropertySet looks like below.
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8" standalone="yes"?&gt;
 * &lt;e:propertyset&gt;
 *     &lt;e:property&gt;&lt;OneVar&gt;val&lt;/OneVar&gt;&lt;/e:property&gt;
 * &lt;/e:propertyset&gt;
 * </pre>
 * Then, the class has variables as below,
 * <pre>
 *   mName = "OneVar"
 *   mValue = "val"
 * </pre>
 */
public class Property {
	/**
	 * Property name.
	 */
    private String mName;
    /**
     * Property value.
     */
    private String mValue;
    /**
     * Create new instance and initiate variables.
     */
    public Property() {
        // Both fields start empty rather than null, and the setters keep it that way.
        mName  = "";
        mValue = "";
    }
    /**
     * Get name
     * @return Property name
     */
    public String getName() {
        return mName;
    }
    /**
     * Set name
     * @param val
     *            property name
     */
    public void setName(String val) {
        // Null is stored as "", so getName never returns null.
        mName = val != null ? val : "";
    }
    /**
     * Get value
     * @return Property value
     */
    public String getValue() {
        return mValue;
    }
    /**
     * Set value
     * @param val
     *            property value
     */
    public void setValue(String val) {
        // Null is stored as "", so getValue never returns null.
        mValue = val != null ? val : "";
    }

}
