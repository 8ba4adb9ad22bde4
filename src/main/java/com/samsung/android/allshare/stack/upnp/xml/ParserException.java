/*
 * Checked exception that wraps any failure from reading or parsing XML.
 */
package com.samsung.android.allshare.stack.upnp.xml;

public class ParserException extends Exception {
    
    private static final long serialVersionUID = 1L;

    public ParserException(Exception ex) {
        super(ex);
    }
}
