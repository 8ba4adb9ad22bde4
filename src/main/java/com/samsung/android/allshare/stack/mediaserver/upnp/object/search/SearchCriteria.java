package com.samsung.android.allshare.stack.mediaserver.upnp.object.search;

/**
 * One token of a ContentDirectory search criteria: a "property operator value" test, a logic
 * operator ("and", "or") or a parenthesis.
 */
public class SearchCriteria {

    /** The white space characters (wChar) that separate the tokens of a search criteria. */
    public static final String WCHARS = " \t\n\u000b\f\r";

    public static final String AND = "and";

    public static final String EQ = "=";
    public static final String NEQ = "!=";
    public static final String LT = "<";
    public static final String LE = "<=";
    public static final String GT = ">";
    public static final String GE = ">=";
    public static final String CONTAINS = "contains";
    public static final String DOES_NOT_CONTAIN = "doesNotContain";
    public static final String DERIVED_FROM = "derivedfrom";
    public static final String EXISTS = "exists";

    private String mProperty = null;

    private String mOperation = null;

    private String mValue = null;

    private String mLogic = null;

    private String mParentheses = null;

    private boolean mResult = false;

    public SearchCriteria() {
    }

    public void setProperty(String property) {
        mProperty = property;
    }

    public String getProperty() {
        return mProperty;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public void setLogic(String logic) {
        mLogic = logic;
    }

    public boolean isLogic() {
        return mLogic != null;
    }

    public boolean isLogicalAND() {
        return AND.equals(mLogic);
    }

    public void setParentheses(String parentheses) {
        mParentheses = parentheses;
    }

    public boolean isParentheses() {
        return mParentheses != null;
    }

    public boolean isLeftParentheses() {
        return "(".equals(mParentheses);
    }

    public boolean isRightParentheses() {
        return ")".equals(mParentheses);
    }

    public boolean isDerivedFrom() {
        return DERIVED_FROM.equals(mOperation);
    }

    public void setResult(boolean result) {
        mResult = result;
    }

    /**
     * Tests a property value against this criteria; null means the object has no such property.
     * String tests ignore case; the order tests compare numbers where both sides are numbers.
     * An unknown operator matches nothing.
     */
    boolean matches(String propValue) {
        if (mOperation == null || mValue == null)
            return false;
        if (EXISTS.equals(mOperation))
            return (propValue != null) == Boolean.parseBoolean(mValue);
        if (propValue == null)
            return NEQ.equals(mOperation) || DOES_NOT_CONTAIN.equals(mOperation);

        String value = propValue.toLowerCase();
        String target = mValue.toLowerCase();
        if (CONTAINS.equals(mOperation))
            return value.contains(target);
        if (DOES_NOT_CONTAIN.equals(mOperation))
            return !value.contains(target);
        if (DERIVED_FROM.equals(mOperation))
            return value.equals(target) || value.startsWith(target + ".");

        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(propValue), Double.parseDouble(mValue));
        } catch (NumberFormatException e) {
            cmp = value.compareTo(target);
        }
        if (EQ.equals(mOperation))
            return cmp == 0;
        if (NEQ.equals(mOperation))
            return cmp != 0;
        if (LT.equals(mOperation))
            return cmp < 0;
        if (LE.equals(mOperation))
            return cmp <= 0;
        if (GT.equals(mOperation))
            return cmp > 0;
        if (GE.equals(mOperation))
            return cmp >= 0;
        return false;
    }
}
