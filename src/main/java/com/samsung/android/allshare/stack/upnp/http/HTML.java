/*
 * Holds the HTTP Content-Type header value for HTML bodies encoded as UTF-8.
 */
package com.samsung.android.allshare.stack.upnp.http;

public class HTML {
    public final static String CONTENT_TYPE = "text/html; charset=\"utf-8\"";
}
